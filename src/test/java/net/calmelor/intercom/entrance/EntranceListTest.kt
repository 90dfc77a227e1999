/*
 * Checks the entrance list on the main screen. The first entrance shows as the big card and the
 * rest as list rows. The tests cover loading from the server, storing to the cache, using a fresh
 * cache without a request, refreshing on pull, and keeping one of each fragment across a rotation.
 * They also cover falling back to a stale cache with a retry action after a failed load. Every
 * test signs in and gives e1 a live stream answer first. The list answer is set per test and can
 * be replaced partway through to act as a server-side change.
 */
package net.calmelor.intercom.entrance

import android.widget.ListView
import android.widget.TextView
import net.calmelor.intercom.AppTest
import net.calmelor.intercom.R
import net.calmelor.intercom.TestServer
import net.calmelor.intercom.entrance.Entrance.json
import net.calmelor.intercom.entrance.Entrance.texts
import net.calmelor.intercom.entrancePreview.MainEntranceView
import net.calmelor.intercom.main.MainActivity
import net.calmelor.intercom.main.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class EntranceListTest : AppTest() {
    @Before
    fun signIn() {
        Entrance.signIn()
        TestServer.answer("GET /api/entrances/e1/rtsp", 200, "[\"rtsp://127.0.0.1/e1/live\"]")
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Null while the card doesn't exist yet, so a wait can poll it from the start.
     */
    private fun MainActivity.cardTitle() = findViewById<TextView>(R.id.mainEntranceTitle)?.text?.toString()

    @Test
    fun theServerListIsStoredAndShownWithTheFirstEntranceAsTheCard() {
        // e1's open button is refused with reason PAYMENT, which brings up the suspended-services
        // note.
        TestServer.answer("GET /api/entrances", 200, Entrance.list(json("e1", "Front", open = "PAYMENT"), json("e2", "Back")))

        val activity = start()
        waitFor { activity.cardTitle() == "Front" }

        val list = activity.findViewById<ListView>(R.id.list_view)
        // The first row after the headers is e2, since e1 appears only as the card.
        val row = list.adapter.getView(list.headerViewsCount, null, list)
        assertEquals("Back", row.findViewById<TextView>(R.id.entranceTitle).text)
        assertTrue(texts(activity.window.decorView).any { it.startsWith("Services at Front street are suspended") })
        // Both entrances are stored in the order the server sent them.
        assertEquals(listOf("e1", "e2"), Entrance.db { getAllEntrances()!! }.map { it.ENTRANCE_UID })
        assertEquals("Bearer td-token", TestServer.requests("GET /api/entrances")[0].getHeader("Authorization"))

        // Tapping a row opens EntranceActivity with that entrance's uid as an extra.
        list.performItemClick(row, list.headerViewsCount, 0)
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(EntranceActivity::class.java.name, details.component!!.className)
        assertEquals("e2", details.getStringExtra("EXTRA_PARAM_ENTRANCE"))
    }

    @Test
    fun storedEntrancesStoredAgainWithTheirIdsReplaceTheirRows() {
        Entrance.cache(json("e1", "Front"), json("e2", "Back"))
        val stored = Entrance.db { getAllEntrances()!! }
        // Renaming the first stored entity and inserting it again must replace its row, not add a
        // second one.
        stored[0].TITLE = "Renamed"

        Entrance.db { insert(stored) }

        assertEquals(listOf("Renamed", "Back"), Entrance.db { getAllEntrances()!! }.map { it.TITLE })
    }

    @Test
    fun aFreshCacheIsShownWithoutTheServerAndPullToRefreshAsksIt() {
        Entrance.cache(json("e1", "Cached"))
        TestServer.answer("GET /api/entrances", 200, Entrance.list(json("e1", "Renamed")))

        val activity = start()
        waitFor { activity.cardTitle() == "Cached" }
        // A fresh cache means no list request is made at startup.
        assertEquals(0, TestServer.requests("GET /api/entrances").size)

        (activity.supportFragmentManager.findFragmentByTag("1") as MainFragment).onRefresh()
        // onRefresh asks the server as a pull would, and the card takes the new title.
        waitFor { activity.cardTitle() == "Renamed" }
        assertEquals("Renamed", activity.cardTitle())
    }

    @Test
    fun afterARefreshAndARotationEachTabAndTheCardAreThereOnce() {
        TestServer.answer("GET /api/entrances", 200, Entrance.list(json("e1", "Front"), json("e2", "Back")))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { controller.get().cardTitle() == "Front" }
        // This answer only serves the refresh below.
        TestServer.answer("GET /api/entrances", 200, Entrance.list(json("e1", "Renamed"), json("e2", "Back")))
        (controller.get().supportFragmentManager.findFragmentByTag("1") as MainFragment).onRefresh()
        waitFor { controller.get().cardTitle() == "Renamed" }

        controller.recreate()
        waitFor { controller.get().cardTitle() == "Renamed" }

        val fragments = controller.get().supportFragmentManager.all()
        // The fragments in contentFrame, by tag, must come out as 1, 3, 2, each once after
        // recreation.
        assertEquals(listOf("1", "3", "2"), fragments.filter { it.id == R.id.contentFrame }.map { it.tag })
        // Exactly one card fragment, so the restored one isn't joined by a second.
        assertEquals(1, fragments.filterIsInstance<MainEntranceView>().size)
    }

    @Test
    fun aFailedLoadShowsTheStaleCacheAndRetries() {
        // The stale entry is shown while the 500 answer brings up the failure message.
        Entrance.cache(json("e1", "Cached"), stale = true)
        TestServer.answer("GET /api/entrances", 500)

        val activity = start()
        waitFor { texts(activity.window.decorView).contains("Could not load the list of entrances") }
        assertEquals("Cached", activity.cardTitle())

        TestServer.answer("GET /api/entrances", 200, Entrance.list(json("e1", "Fresh")))
        // The snackbar's action retries the load, which now gets the new answer.
        activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_action).performClick()
        waitFor { activity.cardTitle() == "Fresh" }
        assertEquals("Fresh", activity.cardTitle())
    }
}
