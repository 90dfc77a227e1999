/*
 * Drives incoming SIP calls from ringing to release. Before each test, a signed-in user with a
 * stored SIP account registers, and the device snapshot address answers with a PNG. Each test
 * raises a call with incomingCall. It then acts through the call notification (id 10), its
 * full-screen intent to CallActivity, the notification actions, or VoipManager.sendAction. It
 * checks the Linphone call state, the screen's buttons, notifications 1 and 2, toasts and the
 * door-open requests. Timed label changes are checked by moving the main looper's clock forward.
 */
package net.calmelor.intercom.call

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.karumi.dexter.DexterActivity
import net.calmelor.intercom.R
import net.calmelor.intercom.TestServer
import net.calmelor.intercom.firebase.PushTest
import net.calmelor.intercom.voip.VoipTest
import net.calmelor.voiplib.service.VoipManager
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.linphone.core.Call
import org.linphone.core.Reason
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class CallJobsTest : VoipTest() {
    @Before
    fun registered() {
        signIn()
        storeSipAccount()
        // Answers the device snapshot with PushTest's PNG, which the first test waits to see as
        // the screen's image.
        TestServer.handlers["GET /devices/A1:B2:C3:D4:E5:F6/snapshot/0/data"] = { MockResponse().setBody(Buffer().write(PushTest.PNG)) }
        register()
    }

    /** The call screen as the incoming call's full-screen notification opens it. */
    private fun openCallScreen(): CallActivity {
        // Waits for notification 10 and fires its full-screen intent. The activity that intent
        // starts is then built from it.
        waitFor { notification(10) != null }
        notification(10)!!.fullScreenIntent.send()
        return Robolectric.buildActivity(CallActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    private fun CallActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun anIncomingCallRingsAndItsCallScreenShowsTheCallerAndTheSnapshot() {
        // The shadow is taken before the call, so its vibrating flag can be polled.
        val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        incomingCall("Front door")
        waitFor { notification(10) != null && vibrator.isVibrating }

        // Ringing sets the audio mode to ringtone.
        assertEquals(AudioManager.MODE_RINGTONE, (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode)
        assertTrue(vibrator.isVibrating)
        assertEquals("Front door", shadowOf(notification(10)).contentText)

        val screen = openCallScreen()
        val image = screen.findViewById<ImageView>(R.id.mImageView)
        waitFor { screen.findViewById<TextView>(R.id.text_title).text == "Front door" && image.drawable != null }

        assertEquals("Front door", screen.findViewById<TextView>(R.id.text_title).text)
        assertNotNull(image.drawable)
        // While ringing, accept and deny are shown and finish is hidden.
        assertTrue(screen.shown(R.id.accept_btn_container) && screen.shown(R.id.deny_btn_container) && !screen.shown(R.id.finish_btn_container))
    }

    @Test
    fun acceptedFromTheNotificationTheScreenAnswersAndWhileHiddenItRemindsWithEnd() {
        // Both permissions are granted, so answering asks for none.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO)
        val call = incomingCall()
        waitFor { notification(10) != null }

        // Sends the notification's second action, which this test uses to answer.
        notification(10)!!.actions[1].actionIntent.send()
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        // Built through a controller so the screen can be paused later.
        val controller = Robolectric.buildActivity(CallActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val screen = controller.get()
        waitFor { call.state == Call.State.StreamsRunning && screen.shown(R.id.finish_btn_container) }
        assertTrue(!screen.shown(R.id.accept_btn_container) && screen.shown(R.id.open_btn_container))
        // Answering stops the vibration.
        assertTrue(!shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating)

        // Once paused, the screen is hidden and notification 1 reminds the user of the connected
        // call.
        controller.pause()
        val reminder = notification(1)!!
        assertEquals(app.getString(R.string.voip_notification_connected_title), shadowOf(reminder).contentTitle)
        // The reminder's first action ends the call, and notification 2 then shows it finished.
        reminder.actions[0].actionIntent.send()
        waitFor { notification(2) != null }

        assertEquals(Call.State.Released, call.state)
        assertEquals(app.getString(R.string.voip_notification_finished_title), shadowOf(notification(2)).contentTitle)
    }

    @Test
    fun declinedOnTheScreenTheCallIsRefusedBusyAndTheScreenCloses() {
        val call = incomingCall()
        val screen = openCallScreen()
        waitFor { screen.shown(R.id.deny_btn_container) }

        // Deny is expected to refuse the call with reason Busy.
        screen.findViewById<View>(R.id.button_deny).performClick()
        waitFor { notification(2) != null }

        assertEquals(Reason.Busy, call.reason)
        assertEquals(Call.State.Released, call.state)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aSecondCallEndingDuringAnAnsweredCallLeavesTheAnsweredCallToBeEnded() {
        val first = incomingCall()
        waitFor { notification(10) != null }
        // Answers the first call through the same entry point that VoipActionReceiver uses.
        VoipManager.sendAction(Intent("com.calmelor.voip.ANSWER_CALL"))
        waitFor { first.state == Call.State.StreamsRunning }
        val second = incomingCall("Back door")
        waitFor { second.state == Call.State.IncomingReceived }
        // The second call ends while the first stays answered.
        second.terminate()
        waitFor { second.state == Call.State.Released }

        // END_CALL must still reach the first, answered call.
        VoipManager.sendAction(Intent("com.calmelor.voip.END_CALL"))
        waitFor { first.state == Call.State.Released }
        assertEquals(Call.State.Released, first.state)
    }

    @Test
    fun acceptedWithTheMicrophonePermanentlyRefusedTheCallEndsWithTheMessage() {
        // Only phone state is granted, so accepting starts Dexter's activity to ask for
        // RECORD_AUDIO.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val call = incomingCall()
        val screen = openCallScreen()
        waitFor { screen.shown(R.id.accept_btn_container) }

        screen.findViewById<View>(R.id.button_accept).performClick()
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        val request = shadowOf(dexter).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        // The request is answered as denied. The call is then expected to end with the
        // permission_denied toast and the screen closing.
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitFor { call.state == Call.State.Released }

        assertEquals(app.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast())
        assertEquals(Call.State.Released, call.state)
        assertTrue(screen.isFinishing)
    }

    /**
     * The open button's label and whether it can be pressed.
     */
    private fun CallActivity.openButton() = findViewById<TextView>(R.id.text_call_open).text.toString() to findViewById<View>(R.id.button_open).isEnabled

    /**
     * Moves the main looper's clock on by this many seconds, running the tasks that fall due.
     */
    private fun after(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun duringAnAnsweredCallTheDoorOpensWithDtmfOneAndTheButtonShowsItsStates() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO)
        val call = incomingCall()
        val screen = openCallScreen()
        waitFor { screen.shown(R.id.accept_btn_container) }
        screen.findViewById<View>(R.id.button_accept).performClick()
        waitFor { screen.shown(R.id.finish_btn_container) }

        // During an answered call, the open button is expected to send DTMF "1".
        screen.findViewById<View>(R.id.button_open).performClick()
        // At once the label reads opening and the button is disabled.
        assertEquals(app.getString(R.string.call_opening) to false, screen.openButton())
        waitFor { call.sentDtmfs == "1" }
        // 3 s after the DTMF the label reads opened. 6 s later, 9 s in all, it reads open and the
        // button is enabled again.
        after(3)
        assertEquals(app.getString(R.string.call_opened), screen.openButton().first)
        after(6)
        assertEquals(app.getString(R.string.call_open) to true, screen.openButton())
        // Still a single digit, so the click sent one DTMF only.
        assertEquals("1", call.sentDtmfs)
    }

    @Test
    fun whileRingingTheDoorOpensThroughTheApiAndOnlyA204CountsAsOpened() {
        val call = incomingCall()
        val screen = openCallScreen()
        waitFor { screen.shown(R.id.accept_btn_container) }
        // While ringing, the open button is expected to post this request.
        val open = "POST /api/open/A1:B2:C3:D4:E5:F6/1"
        // A 500 answer ends in the error label and the error toast.
        TestServer.answer(open, 500)

        screen.findViewById<View>(R.id.button_open).performClick()
        waitFor { screen.openButton().first == app.getString(R.string.call_open_error) }
        assertEquals(app.getString(R.string.call_open_error_toast), ShadowToast.getTextOfLatestToast())
        // The test waits 6 s before pressing again with a 204 answer.
        after(6)
        TestServer.answer(open, 204)
        screen.findViewById<View>(R.id.button_open).performClick()
        // The answer reaches the screen a moment after the server saw the request; "Opened" shows 3 s after that.
        waitFor { after(1); screen.openButton().first == app.getString(R.string.call_opened) }

        assertEquals(app.getString(R.string.call_opened), screen.openButton().first)
        // The second request, the one answered 204, carries this bearer token.
        assertEquals("Bearer td-token", TestServer.requests(open)[1].getHeader("Authorization"))
        // Opening through the API leaves the call ringing.
        assertEquals(Call.State.IncomingReceived, call.state)
    }
}
