/*
 * Checks the archive page of the entrance screen. Picking a day, hour and minute asks the server
 * for a half-hour window and plays the returned HLS stream, with the returned token sent as a
 * bearer header. A time with no recording leaves the current stream playing, and a recreated
 * screen shows its texts again. The entrance is cached with archive access and the live stream
 * answer is empty. The archive handler counts requests to hand back numbered tokens and URLs, and
 * fragments are found through each page's child fragment manager.
 */
package net.calmelor.intercom.entrance

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import net.calmelor.intercom.AppTest
import net.calmelor.intercom.R
import net.calmelor.intercom.TestServer
import net.calmelor.intercom.entrance.Entrance.json
import net.calmelor.intercom.entrance.Entrance.texts
import net.calmelor.intercom.entrance.arch.ArchiveFragment
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import top.defaults.view.PickerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ArchiveTest : AppTest() {
    /** What the app gave the player (the stand-in keeps it privately). */
    private fun StandardGSYVideoPlayer.given(field: String): Any? =
        StandardGSYVideoPlayer::class.java.getDeclaredField(field).apply { isAccessible = true }.get(this)

    @Test
    fun thePickedTimeIsAskedForAndItsStreamPlays() {
        Entrance.signIn()
        Entrance.cache(json("e1", "Front", archive = true))
        TestServer.answer("GET /api/entrances/e1/rtsp", 200, "[]")
        // As the checks below expect, n counts this request too, so the first answer carries t1
        // and the second t2. Any START_TIME ending in 03:00 gets a 404 instead.
        TestServer.handlers["GET /api/entrances/e1/archive"] = { request ->
            val n = TestServer.requests("GET /api/entrances/e1/archive").size
            if (request.requestUrl!!.queryParameter("START_TIME")!!.endsWith("03:00")) MockResponse().setResponseCode(404)
            else MockResponse().setBody("{\"TOKEN\":\"t$n\",\"ARCHIVE\":\"${TestServer.url}/archive/$n/index.m3u8\"}")
        }
        val activity = Robolectric.buildActivity(EntranceActivity::class.java,
            Intent(app, EntranceActivity::class.java).putExtra("EXTRA_PARAM_ENTRANCE", "e1")).setup().get()
        fun pages() = activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
        fun archive() = pages().filterIsInstance<ArchiveFragment>().single().requireView()
        // Once shown, the page loads on its own. The progress bar going away marks that first
        // answer as handled.
        waitFor { pages().any { it is ArchiveFragment } && archive().findViewById<View>(R.id.btnPlay) != null }
        waitFor { archive().findViewById<View>(R.id.progressBar).visibility == View.GONE }
        // That automatic load is the first archive request.
        assertEquals(1, TestServer.requests("GET /api/entrances/e1/archive").size)

        val day = archive().findViewById<PickerView>(R.id.dayPicker)
        // The second-to-last day in the picker, which the check below expects to be yesterday.
        day.selectedItemPosition = day.adapter.itemCount - 2
        // Hour position 10 and minute position 30 give the 10:30 checked below.
        archive().findViewById<PickerView>(R.id.hourPicker).selectedItemPosition = 10
        archive().findViewById<PickerView>(R.id.minutePicker).selectedItemPosition = 30
        archive().findViewById<View>(R.id.btnLoadHls).performClick()
        fun player() = archive().findViewById<StandardGSYVideoPlayer>(R.id.videoPlayer)
        waitFor { player().isInPlayingState }
        val player = player()

        // Built with the default locale and the dd.MM.yyyy pattern that the query parameters are
        // compared against.
        val yesterday = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Calendar.getInstance().apply { add(Calendar.DATE, -1) }.time)
        val asked = TestServer.requests("GET /api/entrances/e1/archive")[1].requestUrl!!
        assertEquals("$yesterday 10:30", asked.queryParameter("START_TIME"))
        // STOP_TIME is thirty minutes after START_TIME: 10:30 gives 11:00.
        assertEquals("$yesterday 11:00", asked.queryParameter("STOP_TIME"))
        // The second request, so the URL carries index 2 and the token is t2.
        assertEquals("${TestServer.url}/archive/2/index.m3u8", player.given("mUrl"))
        assertEquals(mapOf("Authorization" to "Bearer t2"), player.given("mMapHeadData"))

        // Positions 3 and 0 give 03:00, which the handler answers with 404.
        archive().findViewById<PickerView>(R.id.hourPicker).selectedItemPosition = 3
        archive().findViewById<PickerView>(R.id.minutePicker).selectedItemPosition = 0
        archive().findViewById<View>(R.id.btnLoadHls).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("No recording for this time", ShadowToast.getTextOfLatestToast())
        // The stream from the earlier pick keeps playing after the failed one.
        assertTrue(player.isInPlayingState)
    }

    @Test
    fun afterARotationTheScreenShowsTheEntranceAndTheArchiveAgain() {
        Entrance.signIn()
        Entrance.cache(json("e1", "Front", archive = true))
        TestServer.answer("GET /api/entrances/e1/rtsp", 200, "[]")
        // The 404 leaves the archive page without a stream, so only the screen's texts are
        // compared.
        TestServer.answer("GET /api/entrances/e1/archive", 404)
        val screen = Robolectric.buildActivity(EntranceActivity::class.java,
            Intent(app, EntranceActivity::class.java).putExtra("EXTRA_PARAM_ENTRANCE", "e1")).setup()
        waitFor { screen.get().findViewById<TextView>(R.id.mainEntranceTitle)?.text == "Front" }

        screen.recreate()
        waitFor { texts(screen.get().window.decorView).contains("Front") }
        // After recreation the texts hold both page labels, the title, the address made by json()
        // and the archive button.
        assertTrue(texts(screen.get().window.decorView).containsAll(listOf("Live", "Archive", "Front", "Front street", "Show recording")))
    }
}
