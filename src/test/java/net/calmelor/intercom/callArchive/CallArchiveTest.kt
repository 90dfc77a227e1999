/*
 * Runs the call archive against the test server under Robolectric. Each test signs in, scripts
 * answers for the call log and the entrance archive, then opens either the archive tab of
 * MainActivity or CallDetailActivity directly, and waits for the views to settle. call() builds
 * each call as JSON with UTC times, so the app's own grouping decides which day section a call
 * lands in. The checks cover the day headers, the page size asked for, one archive request per
 * detail screen, the empty message, and player fragments that stay attached after a recreation
 * whose archive load fails.
 */
package net.calmelor.intercom.callArchive

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import net.calmelor.intercom.R
import net.calmelor.intercom.TestServer
import net.calmelor.intercom.callArchive.detail.CallDetailActivity
import net.calmelor.intercom.commoncode.models.TdApi.CallInfo
import net.calmelor.intercom.entrancePreview.player.PlayerView
import net.calmelor.intercom.main.MainActivity
import net.calmelor.intercom.voip.VoipTest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class CallArchiveTest : VoipTest() {
    /**
     * One day in milliseconds: 24 * 3 600 000 = 86 400 000.
     */
    private val day = 24 * 3600_000L

    /**
     * A call log entry for entrance e1. END is always 30 000 ms after START, and CALL_TYPE is
     * passed through as given.
     */
    private fun call(start: Date, type: String) = """{"ENTRANCES":[{"entranceUid":"e1","title":"Front","address":"Main st 1"}],""" +
        """"START":"${utc(start)}","END":"${utc(Date(start.time + 30_000))}","IMG":"${TestServer.url}/devices/e1.png","CALL_TYPE":"$type"}"""

    /**
     * Makes a new SimpleDateFormat on each call and sets it to UTC, so the string doesn't depend
     * on the machine's time zone.
     */
    private fun utc(date: Date) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)

    /**
     * The inner list of the day section at outer child i. It is null while that row isn't laid out
     * yet, so waits can poll it.
     */
    private fun RecyclerView.section(i: Int): RecyclerView? = getChildAt(i)?.findViewById(R.id.rvItem)

    /** Lets the screen draw its frames (lists lay out their rows on a frame). */
    private fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * The tall screen qualifier gives the outer list room to lay out all three day sections at
     * once, which the wait below counts on.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    fun theSecondTabListsTheCallsByDayAndACallOpensWithItsSnapshotAndArchiveVideo() {
        signIn()
        val now = System.currentTimeMillis()
        TestServer.answer("GET /api/call-log", 200,
            "[${call(Date(now - 60_000), "NO_ANSWER")},${call(Date(now - day), "ANSWER")},${call(Date(now - 5 * day), "ANSWER")}]")
        TestServer.answer("GET /api/entrances/e1/archive", 200, """{"TOKEN":"hls-token","ARCHIVE":"${TestServer.url}/archive/e1.m3u8"}""")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        main.findViewById<BottomNavigationView>(R.id.navView).selectedItemId = R.id.callArchive
        val sections = main.findViewById<RecyclerView>(R.id.rvArchive)
        // Frames are idled inside the wait because lists lay out rows only on a frame. Each of the
        // three sections must hold exactly one row.
        waitFor { frames(); sections.childCount == 3 && (0..2).all { sections.section(it)?.childCount == 1 } }

        assertEquals(listOf(R.string.today, R.string.yesterday, R.string.earlier).map { main.getString(it) },
            (0..2).map { sections.getChildAt(it).findViewById<TextView>(R.id.headerSection).text.toString() })
        // The call log is asked for with a page size of 100.
        assertEquals("100", TestServer.requests("GET /api/call-log")[0].requestUrl!!.queryParameter("per-page"))
        sections.section(0)!!.getChildAt(0).performClick()
        // Building the detail screen from the intent the click started carries that intent's
        // extras over to it.
        val detail = Robolectric.buildActivity(CallDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The play button becomes visible once the archive answer has been handled.
        waitFor { detail.findViewById<View>(R.id.btnPlay)?.visibility == View.VISIBLE }
        detail.findViewById<View>(R.id.btnPlay).performClick()

        assertEquals("Front", detail.findViewById<TextView>(R.id.title).text.toString())
        assertTrue(detail.findViewById<StandardGSYVideoPlayer>(R.id.videoPlayer).isInPlayingState)
        // Pressing play must not ask for the archive a second time.
        assertEquals(1, TestServer.requests("GET /api/entrances/e1/archive").size)
    }

    @Test
    fun aCallDetailRecreatedWhileOfflineKeepsNoPlayerOutsideItsView() {
        signIn()
        TestServer.answer("GET /api/entrances/e1/archive", 200, """{"TOKEN":"hls-token","ARCHIVE":"${TestServer.url}/archive/e1.m3u8"}""")
        // Parsed with Gson and run through initFields before it goes into the intent under the
        // call_param key.
        val call = Gson().fromJson(call(Date(), "ANSWER"), CallInfo::class.java).apply { initFields() }
        val detail = Robolectric.buildActivity(CallDetailActivity::class.java, Intent(app, CallDetailActivity::class.java).putExtra("call_param", call)).setup()
        waitFor { detail.get().findViewById<View>(R.id.btnPlay)?.visibility == View.VISIBLE }

        // From here on, every archive request drops its connection at once, so the recreated
        // screen's load fails.
        TestServer.handlers["GET /api/entrances/e1/archive"] = { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) }
        detail.recreate()
        // The failed load shows up as the generic error toast.
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.banner_unknown_error) }

        assertEquals(app.getString(R.string.banner_unknown_error), ShadowToast.getTextOfLatestToast())
        // Any PlayerView fragment left after recreation must still sit inside a view tree. One
        // that is restored but never attached would have a null parent.
        assertTrue(detail.get().supportFragmentManager.all().filterIsInstance<PlayerView>().all { it.view?.parent != null })
    }

    @Test
    fun anEmptyAnswerShowsItsMessageOnlyUntilCallsArrive() {
        signIn()
        TestServer.answer("GET /api/call-log", 200, "[]")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = main.findViewById<BottomNavigationView>(R.id.navView)
        val empty = main.findViewById<View>(R.id.emptyMsg)
        tabs.selectedItemId = R.id.callArchive
        waitFor { empty.visibility == View.VISIBLE }

        // The next answer holds one call. Switching away and back to the tab makes the screen load
        // again.
        TestServer.answer("GET /api/call-log", 200, "[${call(Date(), "ANSWER")}]")
        tabs.selectedItemId = R.id.entrancesList
        tabs.selectedItemId = R.id.callArchive
        waitFor { empty.visibility == View.GONE }

        assertEquals(View.GONE, empty.visibility)
        // Two requests, one for each time the tab was selected.
        assertEquals(2, TestServer.requests("GET /api/call-log").size)
    }

    @Test
    fun aCallWithoutItsEndOpensWithItsArchive() {
        signIn()
        TestServer.answer("GET /api/entrances/e1/archive", 200, """{"TOKEN":"hls-token","ARCHIVE":"${TestServer.url}/archive/e1.m3u8"}""")
        // Only START, entranceUid and title are set, and END stays unset. The detail screen must
        // still ask for the archive.
        val call = CallInfo().apply { START = utc(Date()); entranceUid = "e1"; title = "Front" }
        val detail = Robolectric.buildActivity(CallDetailActivity::class.java,
            Intent(app, CallDetailActivity::class.java).putExtra("call_param", call)).setup().get()
        waitFor { detail.findViewById<View>(R.id.btnPlay)?.visibility == View.VISIBLE }

        assertEquals("Front", detail.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(1, TestServer.requests("GET /api/entrances/e1/archive").size)
    }
}
