/*
 * Tests start NotificationService directly with its update action and read what it posted from the
 * shadow NotificationManager. The first test stores two entrances for the notification and
 * inflates the big view to check its texts. It then clicks the button at e2's stored position and
 * feeds the recorded service intent back into the same service. It expects exactly one open
 * request and an "Opened" label. The second test stores nothing and expects the service to stop
 * itself.
 */
package net.calmelor.intercom.entrance

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.FrameLayout
import net.calmelor.intercom.AppTest
import net.calmelor.intercom.R
import net.calmelor.intercom.TestServer
import net.calmelor.intercom.commoncode.models.TdApi.Entrances
import net.calmelor.intercom.entrance.Entrance.json
import net.calmelor.intercom.entrance.Entrance.texts
import net.calmelor.intercom.extensions.NotificationService
import net.calmelor.intercom.preferences.ExtensionsPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NotificationTest : AppTest() {
    @Before
    fun signIn() = Entrance.signIn()

    /**
     * The first command uses start id 1; later commands to the same controller use higher ids so
     * one service instance handles them all.
     */
    private fun start() = Robolectric.buildService(NotificationService::class.java,
        Intent(app, NotificationService::class.java).setAction("net.calmelor.entrance.UPDATE_NOTIFICATION")).create().startCommand(0, 1)

    private fun shown(): Notification? =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(NotificationService.ENTRANCE_NOTIFY_ID)

    @Test
    fun theNotificationListsTheEntrancesAndItsButtonsOpenTheirDoors() {
        val prefs = ExtensionsPreferences(app, ExtensionsPreferences.NOTIFICATION)
        // Each entry is round-tripped through the Entrances model so it is stored in the form the
        // model itself serializes.
        listOf(json("e1", "Front"), json("e2", "Back")).forEach { prefs.addEntrance(Entrances.deserialize(it).serialize()) }
        TestServer.answer("POST /api/open/e2", 204)

        val service = start()
        assertNotNull(shadowOf(service.get()).lastForegroundNotification.smallIcon)
        // bigContentView is a RemoteViews; applying it into a parent inflates real views whose
        // texts can be read.
        val big = shown()!!.bigContentView.apply(app, FrameLayout(app))
        assertTrue(texts(big).containsAll(listOf("Front", "Front street", "Back", "Back street")))

        // The button is picked from the stored order, not assumed: if e2 is at index 1,
        // entrance_button2 is clicked.
        val uids = prefs.getList().map { it.ENTRANCE_UID }
        val button = big.findViewById<Button>(listOf(R.id.entrance_button1, R.id.entrance_button2)[uids.indexOf("e2")])
        button.performClick()
        // Clicking a RemoteViews button fires its pending intent, which Robolectric only records
        // as a started service, so it is delivered by hand.
        val click = shadowOf(app).nextStartedService
        service.withIntent(click).startCommand(0, 2)
        // The open request and the relabelled notification both arrive asynchronously, so both are
        // polled together.
        waitFor { TestServer.requests("POST /api/open/e2").isNotEmpty() && texts(shown()!!.bigContentView.apply(app, FrameLayout(app))).contains("Opened") }

        assertEquals(1, TestServer.requests("POST /api/open/e2").size)
        assertTrue(texts(shown()!!.bigContentView.apply(app, FrameLayout(app))).contains("Opened"))
    }

    @Test
    fun anEmptyListStopsTheService() {
        val service = start().get()

        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
