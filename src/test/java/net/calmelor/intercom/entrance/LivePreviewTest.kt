/*
 * Robolectric tests drive the entrance preview screen and its fullscreen player against the
 * scripted TestServer. The first test signs in, caches one entrance and answers its stream
 * address. It then follows the preview's fullscreen button into FullscreenActivity, plays there
 * and comes back by the same button. The preview must get that result, resume playing and hide its
 * snapshot. The second test checks that destroying a fullscreen screen ends the timer thread it
 * started and stops playback; waitFor polls for work done on other threads.
 */
package net.calmelor.intercom.entrance

import android.app.Activity
import android.content.Intent
import android.view.View
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import net.calmelor.intercom.AppTest
import net.calmelor.intercom.R
import net.calmelor.intercom.TestServer
import net.calmelor.intercom.entrance.Entrance.json
import net.calmelor.intercom.entrancePreview.player.FullscreenActivity
import net.calmelor.intercom.entrancePreview.player.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LivePreviewTest : AppTest() {
    /**
     * Both EntranceActivity and FullscreenActivity are read through this helper, so both must lay
     * the player out under R.id.videoPlayer.
     */
    private fun Activity.player() = findViewById<StandardGSYVideoPlayer>(R.id.videoPlayer)

    @Test
    fun thePreviewShowsTheSnapshotPlaysTheStreamAndGoesFullscreenAndBack() {
        Entrance.signIn()
        Entrance.cache(json("e1", "Front"))
        TestServer.answer("GET /api/entrances/e1/rtsp", 200, "[\"rtsp://127.0.0.1/e1/main\"]")
        val controller = Robolectric.buildActivity(EntranceActivity::class.java,
            Intent(app, EntranceActivity::class.java).putExtra("EXTRA_PARAM_ENTRANCE", "e1")).setup()
        val preview = controller.get()
        // The play button shows up and the snapshot is requested only after background loading, so
        // both are polled rather than asserted at once.
        waitFor { preview.findViewById<View>(R.id.btnPlay)?.visibility == View.VISIBLE }
        waitFor { TestServer.requests("GET /devices/e1/snapshot/0/data").isNotEmpty() }
        assertEquals(View.VISIBLE, preview.findViewById<View>(R.id.snapshotImage).visibility)

        preview.player().fullscreenButton.performClick()
        // The preview started the fullscreen screen for a result, which is why the way back later
        // goes through receiveResult.
        val started = shadowOf(preview).nextStartedActivityForResult
        assertEquals(FullscreenActivity::class.java.name, started.intent.component!!.className)
        assertEquals("rtsp://127.0.0.1/e1/main", started.intent.getStringExtra("rtsp_uri"))
        // Pausing and stopping the preview mirrors it going into the background behind the
        // fullscreen screen, and lets restart() be called later.
        controller.pause().stop()

        val fullscreen = Robolectric.buildActivity(FullscreenActivity::class.java, started.intent).setup().get()
        fullscreen.findViewById<View>(R.id.btnPlay).performClick()
        assertTrue(fullscreen.player().isInPlayingState)
        fullscreen.player().fullscreenButton.performClick()
        assertTrue(fullscreen.isFinishing)
        assertEquals(PlayerView.RESULT_RTSP, shadowOf(fullscreen).resultCode)

        // The order copies the system's: restart and start, then deliver the result, then resume,
        // so the preview reacts to the result before it is resumed.
        controller.restart().start()
        shadowOf(preview).receiveResult(started.intent, shadowOf(fullscreen).resultCode, shadowOf(fullscreen).resultIntent)
        controller.resume()
        assertTrue(preview.player().isInPlayingState)
        assertFalse(preview.findViewById<View>(R.id.snapshotImage).isShown)
    }

    @Test
    fun leavingThePlayerEndsItsSnapshotTimerAndReleasesItsPlayer() {
        // java.util.Timer names its threads "Timer-" plus a number by default, so this lists the
        // live timer threads.
        fun timers() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") }
        fun fullscreen(playing: Boolean) = Robolectric.buildActivity(FullscreenActivity::class.java,
            Intent(app, FullscreenActivity::class.java).putExtra("stream_type", "rtsp").putExtra("is_playing", playing)
                .putExtra("rtsp_uri", "rtsp://127.0.0.1/e1/main").putExtra("snap_uri", "${TestServer.url}/devices/e1/snapshot/0/data")).setup()
        // Timer threads left from earlier work may still be alive, so only threads added after
        // this snapshot are checked.
        val before = timers()
        val watching = fullscreen(false)
        // With is_playing false the screen asks for snapshots, and the first request shows it has
        // begun doing so.
        waitFor { TestServer.requests("GET /devices/e1/snapshot/0/data").isNotEmpty() }
        watching.pause().stop().destroy()
        // Thread shutdown is asynchronous, so the difference is polled until empty before it is
        // asserted.
        waitFor { (timers() - before).isEmpty() }
        assertEquals(listOf<Thread>(), timers() - before)

        val playing = fullscreen(true)
        // The player is kept past destroy() so its state can still be read once the activity is
        // gone.
        val player = playing.get().player()
        assertTrue(player.isInPlayingState)
        playing.pause().stop().destroy()
        assertFalse(player.isInPlayingState)
    }
}
