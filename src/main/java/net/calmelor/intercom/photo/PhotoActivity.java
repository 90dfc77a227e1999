/*
 * Hosts the photo screen: it shows the layout with an up arrow, records a fixed screen name for
 * analytics, reuses or adds a PhotoFragment in the content frame, and then builds a PhotoPresenter
 * around that fragment. The up arrow closes the activity.
 */
package net.calmelor.intercom.photo;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.calmelor.intercom.MainApplication;
import net.calmelor.intercom.R;
import net.calmelor.intercom.commoncode.ActivityUtils;
import net.calmelor.intercom.commoncode.analytics.AppAnalyticTracker;

public class PhotoActivity extends AppCompatActivity {
    private static final String TAG = "PhotoActivity";
    private PhotoPresenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppAnalyticTracker.instance(MainApplication.getInstance())
                .setActivityName(this, "Пропущенный");


        PhotoFragment photoFragment =
                (PhotoFragment) getSupportFragmentManager().findFragmentById(R.id.contentFrame);

        // After a configuration change the fragment manager restores the old fragment, so a new
        // one is added only when none exists; this avoids stacking two fragments in the same
        // frame.
        if(photoFragment == null){
            photoFragment = PhotoFragment.newInstance();
            ActivityUtils.addFragmentToActivity(
                    getSupportFragmentManager(), photoFragment, R.id.contentFrame);
        }

        // Create the presenter
        mPresenter = new PhotoPresenter(photoFragment);

    }

    @Override
    public boolean onSupportNavigateUp(){
        // Finishing the activity returns the user to the previous screen in the back stack.
        finish();
        return true;
    }
}
