/*
 * Runs the screen for one intercom call. The VoIP service sends state broadcasts, which onReceive
 * passes to the presenter, and the presenter calls back into the View methods here that pick which
 * buttons show, switch between live video and a still snapshot, and animate the open-door button.
 * Snapshots refresh in a loop: setSnapshot loads a bitmap, handleNewSnapshot fades it in, and a
 * Timer calls setSnapshot again 5.5 s later. Door-open feedback chains two Handler posts.
 * setPresenter must run before events arrive, because every forward uses a null-safe call and is
 * silently dropped while no presenter is set.
 */
package net.calmelor.intercom.call

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.pedromassango.doubleclick.DoubleClick
import com.pedromassango.doubleclick.DoubleClickListener

import java.util.Date
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.launch

import net.calmelor.intercom.LifecycleMediator
import net.calmelor.intercom.R
import net.calmelor.intercom.utils.Utils
import net.calmelor.intercom.utils.trackPlatformAction
import net.calmelor.voiplib.service.VoipManager
import net.calmelor.voiplib.service.VoipService
import net.calmelor.voiplib.ui.VoipCallFragment

import org.linphone.mediastream.video.display.GL2JNIView

import timber.log.Timber

/**
 * The fragment is its own click, checked-change and Glide listener, so onClick tells its sources
 * apart by view id, and a button and its text label share one branch.
 */
class CallFragment : VoipCallFragment(), CallContract.View, View.OnClickListener, CompoundButton.OnCheckedChangeListener,
    RequestListener<Drawable> {

    /**
     * Stays null until setPresenter runs. Every call made through it is null-safe, so events that
     * arrive earlier do nothing.
     */
    private var mPresenter: CallContract.Presenter? = null

    /**
     * Holds the one pending snapshot refresh. setUpdateSnapshot replaces it, and stopImageUpdate
     * and onDestroy cancel it.
     */
    private var mTimer: Timer? = null
    private var mButtonDeny: View? = null
    private var mButtonAccept: View? = null
    private var mButtonFinish: View? = null
    /**
     * Typed as View because the layout may supply an ImageButton or a MaterialButton. Both
     * door-state tasks check for ImageButton and otherwise cast to MaterialButton.
     */
    private var mButtonOpen: View? = null
    private var mButtonVolume: ToggleButton? = null
    private var mButtonTextAccept: TextView? = null
    private var mButtonTextDeny: TextView? = null
    private var mButtonTextFinish: TextView? = null
    private var mButtonTextOpen: TextView? = null
    private var mAcceptBtnContainer: LinearLayout? = null
    private var mDenyBtnContainer: LinearLayout? = null
    private var mFinishBtnContainer: LinearLayout? = null
    private var mOpenBtnContainer: LinearLayout? = null
    private var mTitle: TextView? = null
    private var mSnackbar: Snackbar? = null
    /**
     * defaultHandler carries the resets of the open button and succesHandler carries the delayed
     * success state. Both are created in onViewCreated and emptied by cancelTasks.
     */
    private var defaultHandler: Handler? = null
    private var succesHandler: Handler? = null
    /**
     * True means the video is at normal 1x scale. setZoomLevel flips it on each call.
     */
    private var zoomState: Boolean = true
    /**
     * Lets the zoom hint toast show at most once per fragment instance.
     */
    private var isZoomMsgNeedShow: Boolean = true
    /**
     * Cross-fade length in milliseconds, passed to TransitionDrawable.startTransition.
     */
    private val PHOTO_UPDATE_ANIMATION_DURATION = 200
    private var mLoadingView: CircularProgressDrawable? = null
    private var mSignature: ObjectKey? = null
    private var onSnapshotLoadedListener: RequestListener<Drawable>? = null
    /**
     * Cleared when the user denies or finishes the call, so that onPause on Google TV does not end
     * the call a second time.
     */
    private var isNeedFinishCall = true
    /**
     * Once enableBtnBan sets this, the open button shows the ban dialog instead of opening the
     * door.
     */
    private var isBanMsgNeedShow = false

    companion object {
        private val TAG = CallFragment::class.java.simpleName
        /**
         * Delay in milliseconds between the end of one snapshot load and the start of the next.
         */
        private const val SNAPSHOT_UPDATE_LONG = 5500L

        @Suppress("UNUSED")
        internal fun newInstance(): CallFragment {
            return CallFragment()
        }
    }


    init {
        // Runs for every instance that is constructed, before any view is inflated, so vector
        // drawables can be loaded from resources on older platforms.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }

    /**
     * The presenter can use this to skip view updates once the fragment has been detached.
     */
    override fun isActive(): Boolean {
        return isAdded
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.call_fragment, container, false)
    }

    override fun onReceive(intent: Intent) {

        // Names the broadcast extra that carries the service's state string.
        val state = intent.getStringExtra("com.calmelor.voip.VoipService.STATE")

        // A missing or empty state is ignored, so an intent without this extra changes nothing.
        if (TextUtils.isEmpty(state)) {
            return
        }

        // Disconnected and released states close the screen only while the app has focus.
        // REGISTRATION_CLEARED closes it whether or not the app has focus.
        when (state) {
            "STATE_CONNECTED" -> mPresenter?.onCallConnected()
            "STATE_STREAM_READY" -> mPresenter?.switchMediaState(true)
            "STATE_STREAM_NOT_READY" -> mPresenter?.switchMediaState(false)
            "STATE_INCOMING" -> mPresenter?.onCallIncoming()
            "STATE_OUTGOING" -> mPresenter?.onCallOutgoing()
            "STATE_CALL_DISCONNECTED" ->
                if (LifecycleMediator.instance().isAppFocused) {
                    mPresenter?.onCallReleased()
                }
            "STATE_CALL_RELEASED" ->
                if (LifecycleMediator.instance().isAppFocused) {
                    mPresenter?.onCallReleased()
                }
            "REGISTRATION_CLEARED" -> {
                mPresenter?.onCallReleased()
            }

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mButtonDeny = view.findViewById(R.id.button_deny)
        mButtonDeny?.apply {
            setOnClickListener(this@CallFragment)
        }

        mButtonAccept = view.findViewById(R.id.button_accept)
        mButtonAccept?.apply {
            setOnClickListener(this@CallFragment)
        }

        mButtonOpen = view.findViewById(R.id.button_open)
        mButtonOpen?.apply {
            setOnClickListener(this@CallFragment)
        }

        mButtonFinish = view.findViewById(R.id.button_finish)
        mButtonFinish?.apply {
            setOnClickListener(this@CallFragment)
        }
        mButtonVolume = view.findViewById(R.id.button_volume)
        mButtonVolume?.apply {
            setOnCheckedChangeListener(this@CallFragment)
        }
        mButtonTextDeny = view.findViewById(R.id.text_call_deny)
        mButtonTextDeny?.setOnClickListener(this@CallFragment)
        mButtonTextAccept = view.findViewById(R.id.text_call_accept)
        mButtonTextAccept?.setOnClickListener(this@CallFragment)
        mButtonTextOpen = view.findViewById(R.id.text_call_open)
        mButtonTextOpen?.setOnClickListener(this@CallFragment)
        mButtonTextFinish = view.findViewById(R.id.text_call_finish)
        mButtonTextFinish?.setOnClickListener(this@CallFragment)

        mAcceptBtnContainer = view.findViewById(R.id.accept_btn_container)
        mFinishBtnContainer = view.findViewById(R.id.finish_btn_container)
        mDenyBtnContainer = view.findViewById(R.id.deny_btn_container)
        mOpenBtnContainer = view.findViewById(R.id.open_btn_container)

        // The DoubleClick wrapper tells single taps from double taps on the video. What each tap
        // does is left to the presenter.
        val videoView = requireView().findViewById<GL2JNIView>(R.id.videoView)
        videoView.setOnClickListener(
            DoubleClick(object : DoubleClickListener {
                override fun onSingleClick(view: View) {
                    mPresenter?.onSingleClick()
                }

                override fun onDoubleClick(view: View) {
                    mPresenter?.onDoubleClick()
                }
            })
        )

        mTitle = view.findViewById(R.id.text_title)
        onSnapshotLoadedListener = this

        // The no-argument Handler binds to the looper of the calling thread, here the main thread,
        // so the posted door-state tasks can change views.
        succesHandler = Handler()
        defaultHandler = Handler()
        Log.d("TEST_CALLS", "call fragment showing")


    }

    override fun onStart() {
        super.onStart()
        trackPlatformAction("call", "call start")
    }

    override fun onPause() {
        super.onPause()
        // On Google TV, leaving the screen ends the call, unless the user already denied or
        // finished it through the buttons.
        if (Utils.isGoogleTV() && isNeedFinishCall) {
            finishCall()
            trackPlatformAction("call", "end call close app")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the snapshot loop and the pending door-state posts, and clears the loader's
        // firstSnapshot.
        cancelTasks()
        mTimer?.cancel()
        voipPhotoLoader.firstSnapshot = null
    }

    override fun showPhotoLoadError() {
        Toast.makeText(
            context,
            context?.getString(R.string.entrances_list_camera_load_failed),
            Toast.LENGTH_LONG
        ).show()
    }

    override fun setPresenter(presenter: CallContract.Presenter) {
        this.mPresenter = presenter
    }

    override fun onClick(v: View) {
        // A button's label stands for its button.
        when (v.id) {
            // Accepting does not answer the call directly. The presenter asks for permissions
            // first, and the call is answered in the permission listener of showRequestPermission.
            R.id.button_accept, R.id.text_call_accept -> mPresenter?.requestPermission()
            R.id.button_deny, R.id.text_call_deny -> {
                isNeedFinishCall = false
                denyCall()
            }
            R.id.button_finish, R.id.text_call_finish -> {
                isNeedFinishCall = false
                finishCall()
                trackPlatformAction("call", "end call")
            }
            // Once enableBtnBan has run, the open button only shows the ban dialog for the rest of
            // this fragment's life. Nothing shown here resets the flag. The label, unlike the
            // button, stays enabled while the door is opening, so it then does nothing.
            R.id.button_open, R.id.text_call_open -> if (isBanMsgNeedShow) {
                showBtnBanMsg()
            } else if (mButtonOpen?.isEnabled != false) {
                mPresenter?.openEntrance()
            }

        }
    }

    /**
     * Empties both handlers with a null token, which drops every pending door-state task.
     */
    override fun cancelTasks() {
        stopImageUpdate()
        defaultHandler?.removeCallbacksAndMessages(null)
        succesHandler?.removeCallbacksAndMessages(null)
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (buttonView.id == R.id.button_volume) {
            // If the service has no instance, the toggle changes its checked state but the volume
            // mode stays as it was.
            val service = VoipService.instance()
            service?.changeVolumeMode(isChecked)
        }
    }

    override fun setCallIncoming() {
        Log.d("TEST_CALLS", "setCallIncoming")
        // Gives the accept button the focus so it can be reached with a D-pad.
        mButtonAccept?.requestFocus()
        mPresenter?.checkButtonPermission()
        // Opened by the notification's Accept: the call is answered as by the accept button.
        if (requireActivity().intent.getBooleanExtra("accept_from_notification", false)) mPresenter?.requestPermission()
        mFinishBtnContainer?.visibility = View.GONE
        mDenyBtnContainer?.visibility = View.VISIBLE
        mAcceptBtnContainer?.visibility = View.VISIBLE
        mOpenBtnContainer?.visibility = View.VISIBLE
        mButtonVolume?.visibility = View.GONE
        val videoView = requireView().findViewById<GL2JNIView>(R.id.videoView)
        videoView.visibility = View.GONE
        // Saves the time this incoming call was shown into shared preferences.
        Utils.setTimeToSharedPreferences(requireContext(), Date())
    }

    override fun setCallConnected() {
        val acceptingMsg = requireView().findViewById<TextView>(R.id.acceptingMsg)
        acceptingMsg.visibility = View.INVISIBLE
        mFinishBtnContainer?.visibility = View.VISIBLE
        mOpenBtnContainer?.visibility = View.VISIBLE
        mDenyBtnContainer?.visibility = View.GONE
        mAcceptBtnContainer?.visibility = View.GONE
        // The volume toggle stays hidden on Google TV.
        if (!Utils.isGoogleTV()) mButtonVolume?.visibility = View.VISIBLE
        // Pressing right on the D-pad from the open button moves focus to the finish button. If
        // there is no finish button, it gets NO_ID.
        mButtonOpen?.nextFocusRightId = mButtonFinish?.id ?: View.NO_ID
    }

    /**
     * Does nothing once the fragment has no activity, so a late release cannot open the main
     * screen from a detached fragment.
     */
    override fun setCallReleased() {
        if (activity != null) {
            mPresenter?.openMainScreen()
        }
    }

    /**
     * Unlike the incoming and connected layouts, this one toggles the buttons and their labels
     * directly instead of their containers. The snapshot image is shown, and the video is made
     * INVISIBLE so it keeps its layout space.
     */
    override fun setCallOutgoing() {
        mButtonTextFinish?.visibility = View.VISIBLE
        mButtonOpen?.visibility = View.VISIBLE
        mButtonDeny?.visibility = View.GONE
        mButtonAccept?.visibility = View.GONE
        mButtonTextFinish?.visibility = View.VISIBLE
        mButtonTextOpen?.visibility = View.VISIBLE
        mButtonTextDeny?.visibility = View.GONE
        mButtonTextAccept?.visibility = View.GONE
        val imageView = requireView().findViewById<ImageView>(R.id.mImageView)
        imageView?.visibility = View.VISIBLE
        val videoView = requireView().findViewById<GL2JNIView>(R.id.videoView)
        videoView.visibility = View.INVISIBLE
    }

    /**
     * Disables the button, but the label stays clickable. onClick checks isEnabled, so taps on the
     * label do nothing while the door is opening.
     */
    override fun setEntranceOpenProcessing() {
        mButtonOpen?.isEnabled = false
        mButtonOpen?.background = ContextCompat.getDrawable(requireContext(), R.drawable.open_button_processing)
        mButtonTextOpen?.setText(R.string.call_opening)
    }

    override fun setEntranceOpenSuccess() {
        // The success look appears 3000 ms after the call, and the task then posts a reset for
        // 6000 ms later. The button therefore returns to normal about 9 s after this call.
        succesHandler?.postDelayed(EntranceOpenSuccessTask(), 3000)
    }

    /**
     * Used only as a Runnable posted to a main-thread Handler, never scheduled on a Timer. It
     * returns early when the fragment has no context, because requireContext would throw.
     */
    private inner class EntranceOpenSuccessTask : TimerTask() {

        override fun run() {
            if (context == null) {
                return
            }
            mButtonTextOpen?.setText(R.string.call_opened)
            mPresenter?.vibrate()
            if (mButtonOpen is ImageButton) {
                (mButtonOpen as ImageButton).setImageResource(R.drawable.lock_outline_open)
            } else {
                (mButtonOpen as MaterialButton).setIconResource(R.drawable.lock_outline_open)
            }

            mButtonOpen?.background = ContextCompat.getDrawable(requireContext(), R.drawable.open_button_success)

            defaultHandler?.postDelayed(setEntranceOpenDefaultTask(), 6000)
        }
    }

    /**
     * The error look shows at once and is reset after 6000 ms, without the 3000 ms wait of the
     * success path.
     */
    override fun setEntranceOpenError() {
        mButtonTextOpen?.setText(R.string.call_open_error)
        mButtonOpen?.background = ContextCompat.getDrawable(requireContext(), R.drawable.open_button_error)
        defaultHandler?.postDelayed(setEntranceOpenDefaultTask(), 6000)
    }

    /**
     * Puts back the enabled state, label, lock icon and selector background that
     * setEntranceOpenProcessing and the success or error states changed.
     */
    private inner class setEntranceOpenDefaultTask : TimerTask() {

        override fun run() {
            if (context == null) {
                return
            }
            mButtonOpen?.isEnabled = true
            mButtonTextOpen?.setText(R.string.call_open)
            if (mButtonOpen is ImageButton) {
                (mButtonOpen as ImageButton).setImageResource(R.drawable.lock_outline)
            } else {
                (mButtonOpen as MaterialButton).setIconResource(R.drawable.lock_outline)
            }

            mButtonOpen?.background = ContextCompat.getDrawable(requireContext(), R.drawable.open_button_selector)
        }
    }

    override fun setTitle(address: String) {
        mTitle?.text = address
    }

    /**
     * Shows the bitmap that Utils reads from internal storage.
     */
    override fun setPhoto() {
        requireView().findViewById<ImageView>(R.id.mImageView)?.setImageBitmap(
            Utils.getBitmapFromInternal(requireContext())
        )
    }

    override fun setVideo() {
        VoipManager.setVideo(requireView().findViewById<GL2JNIView>(R.id.videoView))
    }

    /**
     * Switches both axes between 1.0 and 2.4. zoomState starts true, so the first call zooms the
     * video to 2.4x and the second sets it back to 1.0.
     */
    override fun setZoomLevel() {
        if (!zoomState) {
            requireView().findViewById<GL2JNIView>(R.id.videoView).scaleX = 1.00f
            requireView().findViewById<GL2JNIView>(R.id.videoView).scaleY = 1.00f
            zoomState = true
        } else {
            requireView().findViewById<GL2JNIView>(R.id.videoView).scaleX = 2.4f
            requireView().findViewById<GL2JNIView>(R.id.videoView).scaleY = 2.4f
            zoomState = false
        }
    }

    /**
     * INVISIBLE keeps the video's layout space while the still image covers it.
     */
    override fun showPhoto() {
        requireView().findViewById<GL2JNIView>(R.id.videoView).visibility = View.INVISIBLE
        requireView().findViewById<ImageView>(R.id.mImageView).visibility = View.VISIBLE
    }

    override fun showVideo() {
        requireView().findViewById<ImageView>(R.id.mImageView).visibility = View.INVISIBLE
        requireView().findViewById<GL2JNIView>(R.id.videoView).visibility = View.VISIBLE
    }

    /**
     * Called again from the Timer by way of runOnUiThread, so it checks for an activity first. An
     * empty URI shows an error and ends the loop, because no further refresh is scheduled.
     */
    override fun setSnapshot() {
        if (activity == null) return
        val uri = VoipManager.currentCall?.imageUri

        Log.d("TEST_CALLS", "uri $uri")

        if (uri.isNullOrEmpty()) {
            showLoadingError()
            return
        }

        // The coroutine runs in the view's lifecycle scope, so it is cancelled when the view is
        // destroyed, and handleNewSnapshot does not run after that.
        viewLifecycleOwner.lifecycleScope.launch {
            val snapshot = voipPhotoLoader.loadSnapshot(uri, true)
            handleNewSnapshot(snapshot)
        }
    }

    private fun stopImageUpdate() {
        mTimer?.cancel()
        mTimer = null
    }

    /**
     * Returns without scheduling anything when the image is not visible, for example while video
     * is shown, so switching to video stops the refresh loop.
     */
    private fun handleNewSnapshot(snapshot: Bitmap?) {
        Timber.tag(TAG).d("handleNewSnapshot")
        val imageView = requireView().findViewById<ImageView>(R.id.mImageView)
        if (imageView.visibility != View.VISIBLE) return

        if (snapshot != null) {
            setImageBitmapTransition(imageView, snapshot)
            // A refresh is scheduled whether the load succeeded or failed, so a failed load is
            // tried again after 5.5 s.
            setUpdateSnapshot()
        } else {
            showLoadingError()
            setUpdateSnapshot()
        }
    }

    /**
     * Cancels the previous timer so that only one refresh is ever pending. TimerTask runs on the
     * Timer's own thread, hence runOnUiThread, and it is skipped once the fragment has no
     * activity.
     */
    private fun setUpdateSnapshot() {

        mTimer?.cancel()
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                activity?.runOnUiThread {
                    setSnapshot()
                }
            }
        }, SNAPSHOT_UPDATE_LONG)
        mTimer = timer
    }

    /**
     * Fades from the current drawable to the new bitmap over 200 ms. When the view is empty, a
     * transparent layer stands in, so the first snapshot fades in from nothing.
     */
    private fun setImageBitmapTransition(
        imageView: ImageView, newImage: Bitmap
    ) {
        var currentDrawable = imageView.drawable

        if (currentDrawable == null) {
            currentDrawable =
                ColorDrawable(ContextCompat.getColor(requireContext(), android.R.color.transparent))
        }

        val drawableArray = arrayOf<Drawable>(
            currentDrawable, BitmapDrawable(imageView.context.resources, newImage)
        )
        val drawable = TransitionDrawable(drawableArray)

        imageView.setImageDrawable(drawable)
        drawable.startTransition(PHOTO_UPDATE_ANIMATION_DURATION)
    }

    /**
     * The zoom hint appears only on the first call, after which the flag stays false.
     */
    override fun showZoomMessage() {
        if (isZoomMsgNeedShow) {
            Toast.makeText(
                context,
                resources.getString(R.string.call_zoom_toast),
                Toast.LENGTH_LONG
            )
                .show()
            isZoomMsgNeedShow = false
        }
    }

    /**
     * Asks for READ_PHONE_STATE and RECORD_AUDIO together. The call is loaded and answered only
     * when both are granted.
     */
    override fun showRequestPermission() {

        Dexter.withActivity(activity)
            .withPermissions(
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    if (!report.areAllPermissionsGranted()) {

                        // Any denial that is not permanent ends the call quietly, with no error
                        // message. When every denial was permanent, whether or not the other
                        // permission was granted, the error message is shown and the call ends.
                        var permissionError: Boolean? = true
                        for (response in report.deniedPermissionResponses) {
                            if (!response.isPermanentlyDenied) {
                                permissionError = false
                                mPresenter?.finishCall()
                                break
                            }
                        }

                        if (permissionError == true) {
                            showPermissionError()
                            mPresenter?.finishCall()
                        }

                    } else {
                        mPresenter?.onCallLoad()
                        mPresenter?.acceptCall()
                    }
                }

                // Goes on with the request straight away, without showing any rationale to the
                // user.
                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>,
                    token: PermissionToken
                ) {
                    token.continuePermissionRequest()
                }
            })
            .onSameThread()
            .check()
    }

    /**
     * Hides accept and shows the accepting message while the call connects. setCallConnected hides
     * the message again.
     */
    override fun showCallLoad() {
        mButtonAccept?.visibility = View.INVISIBLE
        mButtonTextAccept?.visibility = View.INVISIBLE

        val acceptingMsg = requireView().findViewById<TextView>(R.id.acceptingMsg)
        acceptingMsg.visibility = View.VISIBLE
    }

    override fun showOpeningError() {
        val message = getString(R.string.call_open_error_toast)
        Utils.showToast(message, Toast.LENGTH_LONG)
    }

    override fun showPermissionError() {
        val message = getString(R.string.permission_denied)
        Utils.showToast(message, Toast.LENGTH_LONG)
    }

    override fun hideScreen() {
        if (activity == null) return
        activity?.finish()
    }

    /**
     * Returning false leaves Glide's default failure handling in place after the presenter is
     * told.
     */
    override fun onLoadFailed(
        e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean,
    ): Boolean {
        mPresenter?.onSnapshotLoadFailed()
        return false
    }

    /**
     * A successful Glide load also calls setSnapshot, which starts the snapshot refresh loop.
     */
    override fun onResourceReady(
        resource: Drawable,
        model: Any,
        target: Target<Drawable>,
        dataSource: DataSource,
        isFirstResource: Boolean,
    ): Boolean {
        mPresenter?.onSnapshotLoadSuccess()
        setSnapshot()
        return false
    }

    /**
     * Creates the spinner drawable only on the first call. It is started only when not already
     * running, so repeated calls do not restart it.
     */
    override fun showLoading() {
        if (context == null) return

        if (mLoadingView == null) {
            mLoadingView = CircularProgressDrawable(requireContext())
            mLoadingView?.setStyle(CircularProgressDrawable.LARGE)
            mLoadingView?.setColorSchemeColors(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.app_accent
                )
            )
        }
        val loadingView = mLoadingView
        if (loadingView != null && !loadingView.isRunning) {
            loadingView.start()
        }
    }

    override fun showLoadingError() {
        if (view == null) return
        // Shows a toast only while no snackbar is held.
        if (mSnackbar == null) {
            Toast.makeText(requireContext(), getString(R.string.entrances_list_camera_load_failed), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Dismisses the snapshot error snackbar if one is held, then clears the field so
     * showLoadingError can show toasts again.
     */
    override fun hideLoadingError() {
        val snackbar = mSnackbar
        if (snackbar != null) {
            snackbar.dismiss()
            mSnackbar = null
        }
    }

    /**
     * Stops the spinner only if it exists and is running, so calling this before showLoading does
     * nothing.
     */
    override fun hideLoading() {
        val loadingView = mLoadingView
        if (loadingView != null) {
            if (loadingView.isRunning) {
                loadingView.stop()
            }
        }
    }

    /**
     * The signature must not be null, because it is forced with !!. Disk caching is off, so each
     * request with these options loads the image again.
     */
    @Suppress("UNUSED")
    private fun getRequestOptions(signature: ObjectKey?): RequestOptions {
        return RequestOptions()
            .signature(signature!!)
            .fitCenter()
            .dontAnimate()
            .placeholder(mLoadingView)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
    }

    override fun enableBtnBan() {
        isBanMsgNeedShow = true
    }

    /**
     * Does nothing once the fragment has no view. The dialog's only button just dismisses it.
     */
    private fun showBtnBanMsg() {
        if (view == null) return
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.alert)
            .setMessage(R.string.banner_callkit_ban)
            .setNeutralButton(android.R.string.ok) { di, _ -> di.dismiss() }.show()
    }

    /**
     * Sends an Intent that carries only the given action string, with no extras, to VoipManager.
     */
    override fun notifyVoipService(action: String) {
        Log.d("TEST_CALLS", "action $action")
        val intent = Intent()
        intent.action = action
        VoipManager.sendAction(intent)
    }
}
