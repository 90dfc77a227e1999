/*
 * Shows a stored photo with an address and a date, and opens the photo in a full-screen zoomable
 * dialog when tapped. The photo is read once from internal storage in onViewCreated. The address
 * comes from the hosting activity's intent. The date comes from shared preferences. The presenter
 * is injected through setPresenter and started on each resume. The presenter is expected to call
 * showData to fill the views.
 */
package net.calmelor.intercom.photo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.internal.Preconditions;
import com.ortiz.touchview.TouchImageView;

import net.calmelor.intercom.MainApplication;
import net.calmelor.intercom.R;
import net.calmelor.intercom.commoncode.analytics.AppAnalyticTracker;
import net.calmelor.intercom.utils.Utils;

public class PhotoFragment extends Fragment implements PhotoContract.View, View.OnClickListener {
    public static final String TAG = "PhotoFragment";
    public static final String ADDRESS = "address";
    private PhotoContract.Presenter mPresenter;
    private ImageView mImagePhoto;
    private TouchImageView mImageThumbnail;
    private TextView mTextAddress;
    private TextView mTextDate;
    /**
     * Loaded once per view creation and reused both for the inline image and for the full-screen
     * dialog.
     */
    private Bitmap mPhoto;

    public static PhotoFragment newInstance() {
        return new PhotoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState){

        return inflater.inflate(R.layout.photo_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        mImagePhoto = view.findViewById(R.id.image_photo);
        // Tapping only opens the full-screen view when a photo is stored and Utils.isPhotoLoaded
        // accepts it; otherwise the image ignores taps.
        mPhoto = Utils.getBitmapFromInternal(getContext());

        if(mPhoto != null && Utils.isPhotoLoaded(getContext(), mPhoto))
            mImagePhoto.setOnClickListener(this);

        mTextAddress = view.findViewById(R.id.text_address);
        mTextDate = view.findViewById(R.id.text_date);
    }

    @Override
    public void onResume(){
        super.onResume();
        // mPresenter is set only through setPresenter, so that call must happen before the
        // fragment first resumes.
        mPresenter.start();
    }

    /**
     * Tracks the zoom action, hides the inline image while a full-screen dialog shows the same
     * bitmap in a zoomable view, and makes the inline image visible again on dismiss.
     */
    private void showThumbnail(){
        MainApplication application = MainApplication.getInstance();
        AppAnalyticTracker analytics = AppAnalyticTracker.instance(application);
        analytics.trackAction("photo", "scale photo");

        mImagePhoto.setVisibility(View.INVISIBLE);

        // The dialog uses a full-screen theme without a title so that the zoomable image fills the
        // display.
        Dialog dialog = new Dialog(getContext(), android.R.style.Theme_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.thumbnail);
        mImageThumbnail = dialog.findViewById(R.id.dialogImage);
        mImageThumbnail.setImageBitmap(mPhoto);

        dialog.getWindow().setBackgroundDrawableResource(R.color.thumbnail_background);

        // The inline image is restored however the dialog closes, whether by the back key or by
        // touching outside.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mImagePhoto.setVisibility(View.VISIBLE);
            }
        });

        dialog.show();
    }

    // Data
    //-----------------------------------------------------------------
    public void showData(){
        // The address is an extra under ADDRESS in the activity's intent, so the activity must be
        // started with that extra for the address line to show.
        String address = getActivity().getIntent().getStringExtra(ADDRESS);
        String dateTime = Utils.getTimeFromSharedPreferences(getActivity());

        // The stored value is expected as date, hyphen, time. For "A-B" the date is "A" and the
        // time is "B". Any further parts are ignored. For "A" or "A-", split returns one element,
        // so reading index 1 throws. In that case the date becomes the error string and the time
        // is left empty.
        String[] timeSplit = dateTime.split("-");
        String date;
        String time;

        try {
            date = timeSplit[0];
            time = timeSplit[1];
        } catch(IndexOutOfBoundsException e){
            date = getString(R.string.error_date_photo);
            time = "";
        }

        mImagePhoto.setImageBitmap(mPhoto);
        mTextAddress.setText(address);
        mTextDate.setText(date + " " + time);
    }

    /**
     * Reports true only while the fragment is attached to an activity, so the presenter can skip
     * updates after detach.
     */
    public boolean isActive(){
        return isAdded();
    }

    @Override
    public void setPresenter(PhotoContract.Presenter presenter) {
        // A null presenter throws here instead of failing later in onResume.
        mPresenter = Preconditions.checkNotNull(presenter);
    }

    // Listeners
    //-----------------------------------------------------------------
    @Override
    public void onClick(View view) {
        // Only the photo image has this fragment as its listener, and only when a loadable photo
        // exists.
        switch (view.getId()){
            case R.id.image_photo:
                showThumbnail();
                break;
        }
    }
}
