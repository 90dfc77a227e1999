/*
 * Drives SplashActivity and MainActivity against TestServer and IdentityServer, checking where the
 * start routes a stored session and what sign-out clears. signIn stores a TD API auth whose
 * ACCESS_END lies some days ahead. identitySignIn stores an identity-server state directly. splash
 * builds the launcher screen and waits for its first screen or alert. started then drains the
 * activities it launched. Each test sets the server answers before the screens are built, because
 * they call at once.
 */
package net.calmelor.intercom

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.taldador.IdentityServer
import com.taldador.auth.AuthStateManager
import com.taldador.models.CustomAuthState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import net.calmelor.intercom.commoncode.models.TdApi.Auth
import net.calmelor.intercom.login.LoginActivity
import net.calmelor.intercom.main.MainActivity
import net.calmelor.intercom.preferences.ExtensionsPreferences
import net.calmelor.intercom.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** The session: the start's routing, the token's upkeep and the sign-out. */
class StartTest : AppTest() {
    /** Stores the auth the TD API gave, ending in so many days. */
    private fun signIn(days: Int = 30) {
        // Today plus days, e.g. 30 days from now, formatted as yyyy-MM-dd HH:mm:ss in the default
        // locale.
        val end = Calendar.getInstance().apply { add(Calendar.DATE, days) }.time
        val accessEnd = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(end)
        app.authUser.storeAuth(Auth.deserialize("{\"TOKEN\":\"t-1\",\"BUYER_ID\":1,\"ACCESS_END\":\"$accessEnd\"}"))
    }

    private fun identitySignIn(jti: String, expiresIn: Long) {
        // Resets IdentityServer first, so the jti given is known to userInfo and revoke. expiresIn
        // is in milliseconds from now.
        IdentityServer.reset()
        AuthStateManager.getInstance(app).replace(CustomAuthState(IdentityServer.jwt(jti), "refresh-1", System.currentTimeMillis() + expiresIn))
    }

    /** Starts the app and lets it run until it opens a screen or an alert. */
    private fun splash(): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // A started activity or an alert ends the wait. Peeking leaves the intent for started to
        // take.
        waitFor { shadowOf(splash).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null }
        return splash
    }

    /**
     * nextStartedActivity removes each intent it returns, so the sequence ends at null and a later
     * call sees only newer starts.
     */
    private fun started(activity: Activity): List<String> =
        generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component!!.className }.toList()

    /**
     * Presses the positive button of the latest dialog, which must be an AppCompat AlertDialog.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun aGuestLandsOnTheLoginScreen() {
        // With no stored auth the splash routes at once, so no waitFor is needed.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun anAcceptedTokenOpensTheMainScreen() {
        signIn()
        TestServer.answer("GET /api/auth", 200, "{}")
        val splash = splash()

        assertEquals(listOf(MainActivity::class.java.name), started(splash))
        // The stored token is sent as a bearer header on the check.
        assertEquals("Bearer t-1", TestServer.requests("GET /api/auth").single().getHeader("Authorization"))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun aRejectedTokenAlertsAndItsButtonSignsOutToTheLoginScreen() {
        signIn()
        TestServer.answer("GET /api/auth", 401)
        val splash = splash()
        // Nothing starts until the alert is confirmed.
        assertEquals(emptyList<String>(), started(splash))

        confirm()
        // Confirming signs out through DELETE /api/auth, and the wait ends when that request
        // arrives.
        waitFor { TestServer.requests("DELETE /api/auth").isNotEmpty() }

        assertEquals(listOf(LoginActivity::class.java.name), started(splash))
        assertTrue(app.authUser.isGuest)
    }

    @Test
    fun aTokenInItsRenewalWindowIsRenewedOnceAndTheIdentityTokenRefreshed() {
        // The identity token has 30 s left and the TD token 3 days. PUT answers 202 with the new
        // token t-2.
        identitySignIn("jti-1", 30_000)
        signIn(days = 3)
        TestServer.answer("PUT /api/auth", 202, "{\"TOKEN\":\"t-2\",\"ACCESS_END\":\"2099-01-01 00:00:00\"}")
        TestServer.answer("GET /api/auth", 200, "{}")
        val splash = splash()
        // The identity refresh runs apart from the routing, so it is awaited on its own.
        waitFor { IdentityServer.grants.isNotEmpty() }

        assertEquals(listOf(MainActivity::class.java.name), started(splash))
        assertEquals("t-2", app.authUser.getAuth()!!.TOKEN)
        // Exactly one grant, carrying the stored refresh token.
        assertEquals("refresh-1", IdentityServer.grants.single()["refresh_token"].asString)
    }

    @Test
    fun signingOutInSettingsClearsTheSessionEverywhere() {
        identitySignIn("jti-1", 3_600_000)
        signIn()
        val access = "{\"access\":true,\"reason\":\"\",\"comment\":\"\"}"
        // One entrance with every access allowed. It is both served and stored in the widget and
        // notification lists.
        val entrance = "{\"ENTRANCE_UID\":\"e1\",\"TITLE\":\"Entrance 1\",\"CALL\":$access,\"VIDEO\":$access,\"OPEN_BUTTON\":$access,\"ARCHIVE\":$access}"
        TestServer.answer("GET /api/entrances", 200, "[$entrance]")
        TestServer.answer("DELETE /api/auth", 204)
        ExtensionsPreferences(app, ExtensionsPreferences.WIDGET).addEntrance(entrance)
        ExtensionsPreferences(app, ExtensionsPreferences.NOTIFICATION).addEntrance(entrance)
        // A marker that sign-out is expected to remove from the default preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("probe", "1").commit()
        // Runs the DAO query on Dispatchers.IO and blocks for the count of cached entrances.
        val cached = { runBlocking(Dispatchers.IO) { app.database.dataAccessObject().getAllEntrances()!!.size } }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The cache is filled from GET /api/entrances, and sign-out must later empty it.
        waitFor { cached() > 0 }

        main.findViewById<BottomNavigationView>(R.id.navView).selectedItemId = R.id.settings
        // Lets the settings screen be built before its logout button is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.btn_logout).performClick()
        confirm()
        // The revoke, the DELETE and the cache clearing are awaited together, since each comes
        // separately.
        waitFor { IdentityServer.revoked.isNotEmpty() && TestServer.requests("DELETE /api/auth").isNotEmpty() && cached() == 0 }

        assertEquals("Bearer t-1", TestServer.requests("DELETE /api/auth").single().getHeader("Authorization"))
        assertEquals(listOf("jti-1"), IdentityServer.revoked)
        assertTrue(app.authUser.isGuest)
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("probe"))
        assertTrue(ExtensionsPreferences(app, ExtensionsPreferences.WIDGET).getList().isEmpty())
        assertTrue(ExtensionsPreferences(app, ExtensionsPreferences.NOTIFICATION).getList().isEmpty())
        assertEquals(0, cached())
        // Sign-out is expected to start a service with the stop action for the entrance
        // notification.
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.action == "net.calmelor.entrance.STOP_NOTIFICATION" })
        // Checked with "in", since other starts may come before the login screen.
        assertTrue(LoginActivity::class.java.name in started(main))
    }
}
