/*
 * Tests cover LoginActivity's sign-in paths and what each one stores, using the scripted
 * TestServer and an in-process IdentityServer. A partner signs in with login and password through
 * BuyerLoginActivity and POST /api/auth. A subscriber signs in on the identity server's page in
 * AuthActivity, and the resulting JWT is traded for a cloud token at /api/get-cloud-access; on a
 * TV the login screen first tries an "ip" grant by itself. Failures must show a toast, revoke the
 * identity token and leave the user a guest. Utils.isNeededAuthByIp is shared process state, so
 * tests clear it when needed and armIpSignIn sets it back.
 */
package net.calmelor.intercom.login

import android.accounts.AccountManager
import android.accounts.IAccountAuthenticator
import android.accounts.IAccountAuthenticatorResponse
import android.app.Activity
import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import com.taldador.IdentityServer
import com.taldador.accounts.loadAndSaveUserInfo
import com.taldador.auth.AuthStateManager
import com.taldador.models.CustomAuthState
import com.taldador.services.AccountService
import com.taldador.ui.AuthActivity
import kotlinx.coroutines.runBlocking
import net.calmelor.intercom.AppTest
import net.calmelor.intercom.R
import net.calmelor.intercom.TestServer
import net.calmelor.intercom.firebase.PushTest
import net.calmelor.intercom.login.buyer.BuyerLoginActivity
import net.calmelor.intercom.login.tv.TvNoIntercomActivity
import net.calmelor.intercom.main.MainActivity
import net.calmelor.intercom.utils.Utils
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SignInTest : AppTest() {
    /**
     * The success body from the app's server; tests expect TOKEN t-1 to end up in authUser.
     */
    private val auth = "{\"TOKEN\":\"t-1\",\"BUYER_ID\":1,\"ACCESS_END\":\"2099-01-01 00:00:00\"}"

    @Before
    fun setUp() {
        // The identity server keeps grants and revocations between tests, so each test starts from
        // empty lists.
        IdentityServer.reset()
    }

    /** The flag lives as long as the process; each test is a new start. */
    @After
    fun armIpSignIn() {
        Utils.isNeededAuthByIp = true
    }

    /**
     * In TV mode the login screen hides the partner button and, while isNeededAuthByIp is set,
     * tries IP sign-in on its own.
     */
    private fun tv() = shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)

    private fun login(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * Polls until an activity has been started, then consumes that intent and returns its class
     * name.
     */
    private fun startedBy(activity: Activity): String? {
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity?.component?.className
    }

    /**
     * Consumes the next started activity, checks its class and builds that class from the same
     * intent, so its extras carry over.
     */
    private fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        val next = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, next.component!!.className)
        return Robolectric.buildActivity(cls, next).setup().get()
    }

    /** The user signs in on the identity server's page that the app opened. */
    private fun webSignIn() {
        // AuthActivity is started through the application, not the login activity, so it is read
        // from the app's shadow.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(AuthActivity::class.java.name, started.component!!.className)
        val controller = Robolectric.buildActivity(AuthActivity::class.java, started).setup()
        val webView = controller.get().findViewById<WebView>(com.taldador.R.id.webView)
        // The state parameter of the page's URL must come back in the redirect; under OAuth 2.0 a
        // redirect with a different state is rejected.
        val state = Uri.parse(shadowOf(webView).lastLoadedUrl).getQueryParameter("state")
        // This mimics the page redirecting to the app's own scheme with an authorization code,
        // which AuthActivity's WebViewClient intercepts.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "net.calmelor.intercom://app/oauth2redirect?code=c-1&state=$state")
        // The code exchange runs in the background, and the activity finishes when it is done.
        waitFor { controller.get().isFinishing }
        controller.pause().stop().destroy()
    }

    /**
     * readUtf8 drains the recorded body, so a second call returns empty strings for the same
     * requests.
     */
    private fun cloudAccess() = TestServer.requests("POST /api/get-cloud-access").map { it.body.readUtf8() }

    @Test
    fun aPartnerSignsInWithLoginAndPassword() {
        TestServer.answer("POST /api/auth", 200, auth)
        val login = login()
        click(login, R.id.button_buyer_sign_in)
        val buyer = follow(login, BuyerLoginActivity::class.java)
        // The spaces around the login are trimmed before sending, as the expected body's
        // LOGIN=partner shows.
        buyer.findViewById<EditText>(R.id.buyer_login_input).setText(" partner ")
        buyer.findViewById<EditText>(R.id.buyer_password_input).setText("secret")
        click(buyer, R.id.buyer_sign_in_button)

        assertEquals(MainActivity::class.java.name, startedBy(buyer))
        assertEquals("BUYER_ID=1&LOGIN=partner&PASS=secret", TestServer.requests("POST /api/auth").single().body.readUtf8())
        assertEquals("t-1", app.authUser.getAuth()!!.TOKEN)
    }

    @Test
    fun aWrongPasswordOrAnEmptyFieldShowsTheErrorAndStoresNothing() {
        TestServer.answer("POST /api/auth", 401)
        val buyer = Robolectric.buildActivity(BuyerLoginActivity::class.java).setup().get()
        buyer.findViewById<EditText>(R.id.buyer_login_input).setText("partner")
        click(buyer, R.id.buyer_sign_in_button)
        // With the password empty no request is sent at all; only the empty fields toast appears.
        assertEquals(app.getString(R.string.buyer_login_empty_fields), ShadowToast.getTextOfLatestToast())
        assertTrue(TestServer.requests("POST /api/auth").isEmpty())

        buyer.findViewById<EditText>(R.id.buyer_password_input).setText("wrong")
        click(buyer, R.id.buyer_sign_in_button)
        // The 401 answer arrives asynchronously, so the test waits for the toast to change from
        // the empty fields text.
        waitFor { ShadowToast.getTextOfLatestToast() != app.getString(R.string.buyer_login_empty_fields) }

        // The error text carries the status code as its argument.
        assertEquals(app.getString(R.string.buyer_login_error, "401"), ShadowToast.getTextOfLatestToast())
        assertTrue(app.authUser.isGuest)
        assertNull(shadowOf(buyer).nextStartedActivity)
    }

    @Test
    fun aSubscriberSignsInThroughTheIdentityServerOnTv() {
        tv()
        // IP sign-in is turned off so the login screen waits for the click instead of signing in
        // by itself.
        Utils.isNeededAuthByIp = false
        TestServer.answer("POST /api/get-cloud-access", 200, auth)
        val login = login()
        assertEquals(View.GONE, login.findViewById<View>(R.id.button_buyer_sign_in).visibility)
        click(login, R.id.button_abonent_sign_in)
        webSignIn()

        assertEquals(MainActivity::class.java.name, startedBy(login))
        // The body sends the identity server's access token as jwt, together with buyerId 1.
        assertEquals(listOf("jwt=" + AuthStateManager.getInstance(app).current.accessToken + "&buyerId=1"), cloudAccess())
        assertEquals("t-1", app.authUser.getAuth()!!.TOKEN)
        // Signing in also registers one system account of this type, named from the identity
        // server's user info.
        assertEquals("Ivanov I.", AccountManager.get(app).getAccountsByType("com.calmelor.net").single().name)
    }

    @Test
    fun aRefusedOrFailedCloudAccessShowsTheErrorAndRevokes() {
        tv()
        // isNeededAuthByIp is left set, so building the screen already runs the IP path, which
        // fails on this 500 and revokes once.
        TestServer.answer("POST /api/get-cloud-access", 500)
        val login = login()
        waitFor { IdentityServer.revoked.size == 1 }
        // The toast fills the login_oauth_error template with "oAuth error 500".
        assertEquals(String.format(app.getString(R.string.login_oauth_error), "oAuth error 500"), ShadowToast.getTextOfLatestToast())

        // The second failure is a dropped connection with no HTTP status at all.
        TestServer.handlers["POST /api/get-cloud-access"] = { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) }
        Utils.isNeededAuthByIp = false
        click(login, R.id.button_abonent_sign_in)
        webSignIn()
        // Each failure revokes once, so the count reaching 2 marks the second failure as handled.
        waitFor { IdentityServer.revoked.size == 2 }

        // The buttons are visible again so the user can retry.
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.buttonsContainer).visibility)
        assertTrue(app.authUser.isGuest)
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun aTvSignsInByItsIpAsTheLoginScreenOpens() {
        tv()
        TestServer.answer("POST /api/get-cloud-access", 200, auth)
        val login = login()

        assertEquals(MainActivity::class.java.name, startedBy(login))
        // Exactly one token grant was made, and it used grant_type ip.
        assertEquals("ip", IdentityServer.grants.single()["grant_type"].asString)
        assertEquals("t-1", app.authUser.getAuth()!!.TOKEN)
    }

    @Test
    fun aFailedIpSignInFallsBackToTheWebSignIn() {
        tv()
        // The identity server refuses token requests with 401, so the IP grant fails.
        IdentityServer.tokenStatus = 401
        val login = login()
        // Waits for the automatic attempt to finish before clicking.
        waitFor { IdentityServer.grants.size == 1 }
        click(login, R.id.button_abonent_sign_in)
        waitFor { shadowOf(app).peekNextStartedActivity() != null }

        // The click tries the IP grant once more and only then opens AuthActivity, hence two "ip"
        // grants.
        assertEquals(listOf("ip", "ip"), IdentityServer.grants.map { it["grant_type"].asString })
        assertEquals(AuthActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun theNoIntercomScreenOpensFromTheTvLoginScreenAndShowsItsPictureFromTheServer() {
        // The banner image request is answered with PushTest.PNG.
        TestServer.handlers["GET /atv/intercom-picture/baner.jpg"] = { MockResponse().setBody(Buffer().write(PushTest.PNG)) }
        tv()
        Utils.isNeededAuthByIp = false
        val login = login()
        click(login, R.id.intercomLackView)
        val screen = follow(login, TvNoIntercomActivity::class.java)
        val banner = screen.findViewById<ImageView>(R.id.banner)
        // Either an image or an error toast ends the wait, so the assertions below tell which one
        // happened.
        waitFor { banner.drawable != null || ShadowToast.getTextOfLatestToast() != null }

        assertEquals(1, TestServer.requests("GET /atv/intercom-picture/baner.jpg").size)
        assertNotNull(banner.drawable)
        assertNull(ShadowToast.getTextOfLatestToast())
        click(screen, R.id.backView)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun theSavedAccountGivesItsTokenThroughTheSystemAuthenticator() {
        // A signed state with the server's JWT, a refresh token and an expiry one hour ahead, in
        // milliseconds.
        val signed = CustomAuthState(IdentityServer.jwt(), "refresh-1", System.currentTimeMillis() + 3_600_000)
        // loadAndSaveUserInfo is a suspend function, so runBlocking waits for it; true means it
        // saved the account read below.
        assertTrue(runBlocking { loadAndSaveUserInfo(app, signed) })
        val account = AccountManager.get(app).getAccountsByType("com.calmelor.net").single()
        // The authenticator's calls need the ACCOUNT_MANAGER permission.
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER")
        // Binding with the authenticator action returns the IAccountAuthenticator binder that
        // AccountManager would call.
        val binder = Robolectric.buildService(AccountService::class.java).create().get().onBind(Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT))
        var result: Bundle? = null
        // result is read right after this call, so the authenticator must answer onResult before
        // getAuthToken returns.
        IAccountAuthenticator.Stub.asInterface(binder).getAuthToken(object : IAccountAuthenticatorResponse.Stub() {
            override fun onResult(value: Bundle) { result = value }
            override fun onRequestContinued() {}
            override fun onError(code: Int, message: String) {}
        }, account, "master_token", Bundle())

        // For the master_token type, the token handed out is the whole auth state as JSON.
        assertEquals(signed.toJsonString(), result!!.getString(AccountManager.KEY_AUTHTOKEN))
        assertEquals("Ivanov I.", result!!.getString(AccountManager.KEY_ACCOUNT_NAME))
    }
}
