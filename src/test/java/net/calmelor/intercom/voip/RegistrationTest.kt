/*
 * Robolectric tests of SIP registration through VoipService and the linphone core. They use
 * VoipTest's runServices to deliver queued service starts, and its states list to collect the
 * states the service broadcasts. Each test stores an account first. The tests then check the
 * status icon and toast, a test registration's result, what a test registration leaves after a
 * call, and background mode across a network loss. Waits poll runServices, which destroys the
 * service once it has stopped itself, so a null result means the service is gone.
 */
package net.calmelor.intercom.voip

import android.content.Context
import android.net.ConnectivityManager
import android.widget.ImageView
import net.calmelor.intercom.R
import net.calmelor.intercom.main.MainActivity
import net.calmelor.voiplib.VoipLib
import net.calmelor.voiplib.linphone.LinphoneMiniManager
import net.calmelor.voiplib.preferences.VoipPreferences
import net.calmelor.voiplib.service.VoipManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.linphone.core.Call
import org.linphone.core.RegistrationState
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast

class RegistrationTest : VoipTest() {
    /**
     * createdFromResId is the drawable resource the icon was last set from, compared below with
     * the on and off drawables.
     */
    private fun MainActivity.statusIcon() = shadowOf(findViewById<ImageView>(R.id.imageSipStatus).drawable).createdFromResId

    @Test
    fun theRegistrationShowsOnTheMainScreensStatusIconAndToastUntilCallsAreTurnedOff() {
        storeSipAccount()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // runServices runs inside the wait, so starts queued while the core registers reach the
        // service.
        waitFor { runServices() != null && activity.statusIcon() == R.drawable.ic_sip_status_on }

        assertEquals(R.drawable.ic_sip_status_on, activity.statusIcon())
        activity.findViewById<ImageView>(R.id.imageSipStatus).performClick()
        assertEquals(activity.getString(R.string.toast_voip_status_available), ShadowToast.getTextOfLatestToast())

        // Kept before unregistering, so the same configuration object is read afterwards.
        val proxyConfig = core!!.defaultProxyConfig
        VoipLib.unregister()
        waitFor { runServices() == null && activity.statusIcon() == R.drawable.ic_sip_status_off }
        assertNull(runServices())
        assertEquals(R.drawable.ic_sip_status_off, activity.statusIcon())
        // Cleared, beyond a stopped service, shows the unregistration reached the core's
        // configuration.
        assertEquals("the un-REGISTER went out", RegistrationState.Cleared, proxyConfig.state)
    }

    @Test
    fun aTestRegistrationIsUndoneAfterItsResult() {
        storeSipAccount()
        // Listening starts before the action, so neither broadcast is missed.
        val states = states()

        VoipManager.handleAction("TEST_REGISTER")
        waitFor { runServices() == null && states.size == 2 }

        assertEquals(listOf("REGISTRATION_SUCCESS", "REGISTRATION_CLEARED"), states)
    }

    @Test
    fun aTestRegistrationHandedOverDuringACallLeavesTheNextRegistrationInPlace() {
        storeSipAccount()
        register()
        // The test registration is asked for while already registered, and a call comes in right
        // after.
        VoipManager.handleAction("TEST_REGISTER")
        val call = incomingCall()
        waitFor { notification(10) != null }
        // Delivers starts the call queued before the notification's first action is sent, which
        // must end the call.
        runServices()
        notification(10)!!.actions[0].actionIntent.send()
        waitFor { call.state == Call.State.Released }

        // A new listener, so only states after the call count.
        val states = states()
        VoipLib.register()
        waitFor { runServices() != null && "REGISTRATION_SUCCESS" in states }
        // Filtering on the REGISTRATION prefix ignores other states. A REGISTRATION_CLEARED here
        // would mean the earlier test registration's undo reached the new registration.
        assertEquals(listOf("REGISTRATION_SUCCESS"), states.filter { it.startsWith("REGISTRATION") })
        assertEquals(RegistrationState.Ok, core!!.defaultProxyConfig?.state)
    }

    @Test
    fun inBackgroundModeTheServiceStaysInTheForegroundAndRegistersAgainWhenTheNetworkComesBack() {
        storeSipAccount()
        VoipPreferences.storeHasBeward(true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        register()
        // What the settings' background switch does: the running service restarts in background mode.
        VoipPreferences.isBackgroundServiceEnabled = true
        VoipManager.handleAction("ACTION_SERVICE_RESTART")
        val service = runServices()!!
        waitFor { shadowOf(service).lastForegroundNotification != null }
        assertEquals(app.getString(R.string.voip_notification_background),
            shadowOf(shadowOf(service).lastForegroundNotification).contentTitle)

        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // single: exactly one network callback must be registered at this point.
        val callback = connectivity.networkCallbacks.single()
        val network = ShadowNetwork.newInstance(1)
        // Available then lost: the SIP manager goes away while the service keeps running in
        // background mode.
        callback.onAvailable(network)
        callback.onLost(network)
        waitFor { runServices() != null && LinphoneMiniManager.instance == null }
        assertNotNull("the service stays in background mode", runServices())

        // When the network returns, the manager is created again and registration must reach Ok.
        callback.onAvailable(network)
        waitFor { runServices() != null && LinphoneMiniManager.instance != null && core?.defaultProxyConfig?.state == RegistrationState.Ok }
        assertEquals(RegistrationState.Ok, core!!.defaultProxyConfig.state)
    }
}
