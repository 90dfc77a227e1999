/*
 * One test signs in, stores a push token and scripts the SIP account and device endpoints, then
 * launches MainActivity. It waits until the VoIP service runs, the core's proxy config is
 * registered and the device has been sent. It then checks the stored SIP URI, the registration and
 * the device JSON with push token, SIP URI and user id.
 */
package net.calmelor.intercom.main

import net.calmelor.intercom.TestServer
import net.calmelor.intercom.voip.VoipTest
import net.calmelor.voiplib.preferences.VoipPreferences
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.linphone.core.RegistrationState
import org.robolectric.Robolectric

class SipAccountTest : VoipTest() {
    @Test
    fun theAccountIsStoredAndRegisteredAndTheDeviceSentWithItsPushToken() {
        signIn()
        storePushToken("push-token-1")
        TestServer.answer("GET /api/sip-account", 200, """[{"LOGIN":"a1b2c3d4e5f6","PASSWORD":"secret","DOMAIN":"sip.example","PORT":"5060"}]""")
        TestServer.answer("PUT /api/user-device", 200, "\"ok\"")

        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Service start, registration and the device request all happen in the background, so all
        // three are polled together.
        waitFor { runServices() != null && core?.defaultProxyConfig?.state == RegistrationState.Ok && TestServer.requests("PUT /api/user-device").isNotEmpty() }

        // The URI is built as "sip:" + LOGIN + "@" + DOMAIN; PORT does not appear in it.
        assertEquals("sip:a1b2c3d4e5f6@sip.example", VoipPreferences.sipAccount!!.uri)
        assertTrue(VoipPreferences.hasBeward())
        assertEquals(RegistrationState.Ok, core!!.defaultProxyConfig.state)
        val device = JSONObject(TestServer.requests("PUT /api/user-device")[0].body.readUtf8())
        assertEquals("push-token-1", device.getString("pushToken"))
        // The device carries the same URI that was stored, so the server can link pushes to this
        // SIP account.
        assertEquals("sip:a1b2c3d4e5f6@sip.example", device.getString("sipUri"))
        assertEquals(42, device.getInt("userId"))
    }
}
