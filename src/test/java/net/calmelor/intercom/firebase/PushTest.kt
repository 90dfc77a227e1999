/*
 * Tests deliver Firebase data messages the way Google Play services would and check how
 * MyFirebaseMessagingService reacts. They build on VoipTest's SIP account, core and service
 * helpers. A call push with a current date registers SIP with the call's UUID as a header and
 * fetches the snapshot at a fixed size. A call two hours old only posts the late call notice and
 * starts no service. A settings push turns background mode on and registers.
 */
package net.calmelor.intercom.firebase

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import net.calmelor.intercom.R
import net.calmelor.intercom.TestServer
import net.calmelor.intercom.voip.VoipTest
import net.calmelor.voiplib.preferences.VoipPreferences
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.linphone.core.RegistrationState
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class PushTest : VoipTest() {
    /** A data message as Google Play services hands it to the app: a broadcast to Firebase's receiver, which starts the messaging service. */
    private fun push(vararg data: Pair<String, String>) {
        val message = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
            .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra("google.message_id", "m${data.contentHashCode()}")
        data.forEach { (key, value) -> message.putExtra(key, value) }
        app.sendBroadcast(message)
        // Firebase's receiver handles the broadcast off the test thread, so the test polls until
        // it has asked for the messaging service.
        waitFor { shadowOf(app).peekNextStartedService()?.action == "com.google.firebase.MESSAGING_EVENT" }
        // Only the started intent is recorded, so the service is built and run by hand with that
        // same intent.
        Robolectric.buildService(MyFirebaseMessagingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /**
     * Formatting is pinned to UTC and Locale.US so the string does not depend on the machine's
     * time zone or digits.
     */
    private fun iso(date: Date) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)

    @Test
    fun aFreshCallPushRegistersWithItsUuidAndFetchesTheSnapshot() {
        storeSipAccount()
        TestServer.handlers["GET /devices/A1/snapshot"] = { MockResponse().setBody(Buffer().write(PNG)) }

        push("callDate" to iso(Date()), "UUID" to "uuid-1", "snapshotUrl" to "${TestServer.url}/devices/A1/snapshot")
        // Registration and the snapshot download happen on background threads, so all three
        // conditions are polled together.
        waitFor { runServices() != null && core?.defaultProxyConfig?.state == RegistrationState.Ok && TestServer.requests("GET /devices/A1/snapshot").isNotEmpty() }

        assertEquals("uuid-1", core!!.defaultProxyConfig.getCustomHeader("X-Call-Uuid"))
        // The recorded path carries the query, so this checks that the app asks for a 480 by 300
        // snapshot.
        assertEquals("/devices/A1/snapshot?width=480&height=300", TestServer.requests("GET /devices/A1/snapshot")[0].path)
        assertEquals(app.getString(R.string.voip_notification_registering_title),
            shadowOf(shadowOf(runServices()).lastForegroundNotification).contentTitle)
    }

    @Test
    fun aStaleCallPushOnlyPostsTheLateCallNotice() {
        storeSipAccount()
        // 2 * 3600_000 ms is two hours before now, old enough to count as a late call.
        val callDate = Date(System.currentTimeMillis() - 2 * 3600_000)

        push("callDate" to iso(callDate), "UUID" to "uuid-2")
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The late call notice is posted with id 1.
        waitFor { notifications.getNotification(1) != null }

        val notice = shadowOf(notifications.getNotification(1))
        assertEquals(app.getString(R.string.notification_late_call), notice.contentTitle)
        // The notice shows the call time in the default zone, which this format also uses, at
        // minute precision.
        assertEquals(SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US).format(callDate), notice.contentText)
        // A null service shows that a late call does not start the VoIP service.
        assertNull(runServices())
    }

    @Test
    fun aBackgroundSettingsPushTurnsBackgroundModeOnAndRegisters() {
        storeSipAccount()

        push("isEnable" to "true")
        waitFor { runServices() != null && core?.defaultProxyConfig?.state == RegistrationState.Ok }

        assertTrue(VoipPreferences.isBackgroundServiceEnabled)
        assertEquals(app.getString(R.string.voip_notification_background),
            shadowOf(shadowOf(runServices()).lastForegroundNotification).contentTitle)
    }

    /**
     * PNG is also served as a snapshot body by other test classes.
     */
    companion object {
        /** A 1x1 PNG. */
        val PNG: ByteArray = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==")
    }
}
