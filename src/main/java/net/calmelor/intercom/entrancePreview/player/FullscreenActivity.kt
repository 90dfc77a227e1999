package net.calmelor.intercom.entrancePreview.player

import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import net.calmelor.intercom.R

class FullscreenActivity : AppCompatActivity() {

    private var mVisible: Boolean = false
    private val mHideHandler = Handler()
    /**
     * The flags go on the player view. With IMMERSIVE_STICKY, a swipe shows the bars only for a
     * moment, and they hide again without this runnable running again.
     */
    private val mHidePart2Runnable = Runnable {
            // Delayed removal of status and navigation bar
            val hlsPlayerView = findViewById<View>(R.id.hlsPlayerView)

            hlsPlayerView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LOW_PROFILE or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }
    private val mShowPart2Runnable = Runnable {
            // Delayed display of UI elements
            val actionBar = supportActionBar
            actionBar?.show()
        }
    private val mHideRunnable = Runnable { hide() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        
        mVisible = true

        // Missing string extras reach PlayerView.newInstance as null. is_playing and image_visible
        // default to false and seek_position to 0.
        val rtspUri = intent.getStringExtra("rtsp_uri")
        val snapUri = intent.getStringExtra("snap_uri")
        val isPlaying = intent.getBooleanExtra("is_playing", false)
        val streamType = intent.getStringExtra("stream_type")
        val hlsToken = intent.getStringExtra("token")
        val currentPosition = intent.getIntExtra("seek_position", 0)
        val isImageVisible = intent.getBooleanExtra("image_visible", false)

        val playerView = PlayerView.newInstance(rtspUri, snapUri, PlayerView.FULLSCREEN, isPlaying,
            streamType, hlsToken, currentPosition, isImageVisible)
        val ft = supportFragmentManager.beginTransaction()
        ft.replace(R.id.playerView, playerView)
        // This still commits if state was already saved. The fragment swap can then be missing
        // after a restore.
        ft.commitAllowingStateLoss()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Trigger the initial hide() shortly after the activity has been
        // created.
        delayedHide(100)
    }

    private fun hide() {
        // Hide UI first
        val actionBar = supportActionBar
        actionBar?.hide()

        mVisible = false

        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.removeCallbacks(mShowPart2Runnable)
        // Hiding happens in two steps: the action bar hides at once, and the system bars go
        // UI_ANIMATION_DELAY (300 ms) later. A pending show step is cancelled first so it cannot
        // bring the action bar back.
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    /**
     * Schedules a call to hide() in delay milliseconds, canceling any
     * previously scheduled calls.
     */
    private fun delayedHide(delayMillis: Int) {
        mHideHandler.removeCallbacks(mHideRunnable)
        mHideHandler.postDelayed(mHideRunnable, delayMillis.toLong())
    }

    companion object {
        private val AUTO_HIDE = true

        private val AUTO_HIDE_DELAY_MILLIS = 3000

        /**
         * Delay in milliseconds before the status and navigation bar are removed.
         */
        private var UI_ANIMATION_DELAY = 300
    }
}
