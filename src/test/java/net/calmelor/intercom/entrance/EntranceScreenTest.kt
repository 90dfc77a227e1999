/*
 * Checks the screen for one entrance. It shows the title, address and a note for an intercom that
 * is out of order. Its notification and widget switches add the entrance to, or remove it from,
 * the matching ExtensionsPreferences list, and a full list refuses a fourth entrance. The screen
 * closes itself for an uid that isn't cached. Leaving the screen before its load finishes must not
 * throw on the main thread. Each test signs in and caches e1, whose video is DAMAGE, and e2, which
 * has no faults.
 */
package net.calmelor.intercom.entrance

import android.content.Intent
import android.os.Looper
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import net.calmelor.intercom.AppTest
import net.calmelor.intercom.R
import net.calmelor.intercom.TestServer
import net.calmelor.intercom.commoncode.models.TdApi.Entrances
import net.calmelor.intercom.entrance.Entrance.json
import net.calmelor.intercom.entrance.Entrance.texts
import net.calmelor.intercom.extensions.NotificationService
import net.calmelor.intercom.preferences.ExtensionsPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class EntranceScreenTest : AppTest() {
    @Before
    fun start() {
        Entrance.signIn()
        // e1's video reason DAMAGE drives the out-of-order note, and e2 has nothing refused.
        Entrance.cache(json("e1", "Front", video = "DAMAGE"), json("e2", "Back"))
        TestServer.answer("GET /api/entrances/e1/rtsp", 200, "[]")
    }

    private fun open(uid: String) = Robolectric.buildActivity(EntranceActivity::class.java,
        Intent(app, EntranceActivity::class.java).putExtra("EXTRA_PARAM_ENTRANCE", uid)).setup().get()

    /**
     * The uids stored under one ExtensionsPreferences list type.
     */
    private fun prefs(type: String) = ExtensionsPreferences(app, type).getList().map { it.ENTRANCE_UID }

    @Test
    fun theScreenShowsTheEntranceAndItsSwitchesAddItToNotificationAndWidget() {
        val activity = open("e1")
        waitFor { activity.findViewById<TextView>(R.id.mainEntranceTitle)?.text == "Front" }

        val shown = texts(activity.window.decorView)
        assertTrue(shown.contains("Front street"))
        assertTrue(shown.any { it.startsWith("The intercom at Front street is out of order.") })
        assertTrue(activity.findViewById<ImageButton>(R.id.mainEntranceBtn).isEnabled)

        // Turning both switches on adds e1 to the notification and widget lists. The notification
        // list also starts NotificationService.
        activity.findViewById<Switch>(R.id.switch_notify_state).performClick()
        activity.findViewById<Switch>(R.id.switch_widget_state).performClick()
        assertEquals(listOf("e1"), prefs(ExtensionsPreferences.NOTIFICATION))
        assertEquals(listOf("e1"), prefs(ExtensionsPreferences.WIDGET))
        assertEquals(NotificationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // A second click on the widget switch removes e1 from that list again.
        activity.findViewById<Switch>(R.id.switch_widget_state).performClick()
        assertEquals(listOf<String>(), prefs(ExtensionsPreferences.WIDGET))
    }

    @Test
    fun anEntranceNoLongerStoredClosesTheScreen() {
        // No cached entrance has the uid gone, so the activity finishes itself.
        val activity = open("gone")
        waitFor { activity.isFinishing }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aFullListRefusesAFourthEntrance() {
        val full = ExtensionsPreferences(app, ExtensionsPreferences.NOTIFICATION)
        // Three stored entrances fill the notification list, so e2 must be refused.
        listOf("x1", "x2", "x3").forEach { full.addEntrance(Entrances.deserialize(json(it, it)).serialize()) }
        val activity = open("e2")
        waitFor { activity.findViewById<TextView>(R.id.mainEntranceTitle)?.text == "Back" }

        val switch = activity.findViewById<Switch>(R.id.switch_notify_state)
        switch.performClick()

        // The switch ends up unchecked, and the list keeps its three entries.
        assertFalse(switch.isChecked)
        assertEquals("No more entrances can be added. Remove one first.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("x1", "x2", "x3"), prefs(ExtensionsPreferences.NOTIFICATION).sorted())
    }

    @Test
    fun leavingBeforeTheEntranceIsLoadedEndsItsLoad() {
        // What a main-thread coroutine throws, which ends the app on Android.
        val main = Thread.currentThread()
        // The earlier handler is kept so finally can restore it for later tests.
        val handler = main.uncaughtExceptionHandler
        val thrown = mutableListOf<Throwable>()
        // Collects, instead of ending the test run, anything the load throws on this thread.
        main.setUncaughtExceptionHandler { _, e -> thrown += e }
        try {
            val screen = Robolectric.buildActivity(EntranceActivity::class.java,
                Intent(app, EntranceActivity::class.java).putExtra("EXTRA_PARAM_ENTRANCE", "e1")).create()
            // Waits only until fragments exist, so the entrance load is still running when the
            // screen is torn down.
            waitFor { screen.get().supportFragmentManager.fragments.isNotEmpty() }
            screen.start().stop().destroy()
            // Runs what was posted during and after destroy, so any exception from it lands in
            // thrown.
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            main.uncaughtExceptionHandler = handler
        }
        // No exception may have reached the main thread.
        assertEquals(listOf<Throwable>(), thrown)
    }
}
