/*
 * Hosts the incoming-call screen. It shows over the lock screen, wakes the screen and keeps it on,
 * routes the volume keys to the voice-call stream and draws behind the system bars. It then
 * attaches a CallFragment and binds it to a new CallPresenter, which registers itself as that
 * fragment's presenter. Back moves the task to the background instead of finishing, so the screen
 * stays available while the call goes on.
 */
package net.calmelor.intercom.call

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import net.calmelor.intercom.MainApplication
import net.calmelor.intercom.R
import net.calmelor.intercom.commoncode.ActivityUtils
import net.calmelor.intercom.commoncode.analytics.AppAnalyticTracker
import net.calmelor.voiplib.ui.VoipCallActivity

class CallActivity : VoipCallActivity() {

    private var mPresenter: CallPresenter? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(TAG, "CallActivity initializing")

        AppAnalyticTracker.instance(MainApplication.instance).setActivityName(this, "Экран звонка")

        // Window features must be requested before content is added, so this comes before
        // setContentView further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // These window flags cover older releases. From API 27 the activity methods below set the
        // same lock-screen and wake behaviour.
        val flags = (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        window.addFlags(flags)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }

        // Убираем черную заливку фона
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Hardware volume keys adjust call volume rather than media or ringer volume.
        volumeControlStream = AudioManager.STREAM_VOICE_CALL

        window.decorView.keepScreenOn = true

        // SYSTEM UI_VISIBILITY_FLAG
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Drawing the bar backgrounds is needed on Lollipop and later for the transparent
            // status and navigation colours to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
        } else {
            // Before Lollipop, bar colours cannot be set, so translucent bars give a similar
            // see-through look.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        }

        // Lays content out behind the status and navigation bars, and sticky immersive mode keeps
        // any bars the user reveals from shrinking the layout.
        window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_IMMERSIVE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE

        setContentView(R.layout.call_activity)
        // After recreation, such as a rotation, the fragment manager has already restored the
        // fragment. Adding only when it is missing prevents a second copy in contentFrame.
        var callFragment = supportFragmentManager.findFragmentById(R.id.contentFrame) as CallFragment?

        if (callFragment == null) {
            callFragment = CallFragment.newInstance()
            ActivityUtils.addFragmentToActivity(supportFragmentManager, callFragment, R.id.contentFrame)
        }

        // A new presenter is made on every onCreate and bound to whichever fragment is present,
        // the restored one or the new one.
        mPresenter = CallPresenter(callFragment)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A screen already open keeps the latest start, e.g. Accept tapped on the reminder.
        setIntent(intent)
    }

    /**
     * Keeps the activity alive while leaving the screen, so the call is not ended by Back.
     */
    override fun onBackPressed() {
        moveTaskToBack(true)
    }

    companion object {

        private val TAG = CallActivity::class.java.simpleName
    }

}
