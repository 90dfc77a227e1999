/*
 * Tests the OAuth library against IdentityServer served by TestServer: sign-in by IP, sign-in on
 * the web screen, refresh near expiry, revocation, and the AccountManager account. Each test
 * starts from IdentityServer.reset and may change its answers. It then drives OAuthManager with
 * callbacks that set a local flag, and waitFor runs the main looper until the flag is set. Results
 * are checked both in what the server received and in the stored auth state and account.
 */
package com.taldador

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import com.taldador.accounts.GetAccountCallback
import com.taldador.accounts.getAccount
import com.taldador.accounts.loadAndSaveUserInfo
import com.taldador.auth.AuthStateManager
import com.taldador.auth.OAuthCallback
import com.taldador.auth.OAuthManager
import com.taldador.helpers.OAuthConstantHelper
import com.taldador.models.CustomAuthState
import com.taldador.models.UserInfo
import com.taldador.ui.AuthActivity
import kotlinx.coroutines.runBlocking
import net.calmelor.intercom.AppTest
import net.calmelor.intercom.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class OAuthTest : AppTest() {
    private val context: Context get() = app
    private val accountManager get() = AccountManager.get(context)
    /**
     * Only accounts of the library's type. Tests expect none, or exactly one through single().
     */
    private val accounts get() = accountManager.getAccountsByType("com.calmelor.net")
    /**
     * A getter, read again at each use, so each assert sees the state after the latest replace.
     */
    private val state get() = AuthStateManager.getInstance(context).current

    @Before
    fun setUp() {
        IdentityServer.reset()
    }

    /**
     * Stores a signed-in state without a token request, with a JWT that IdentityServer knows so
     * userInfo answers. expiredAt defaults to one hour ahead (3,600,000 ms).
     */
    private fun signIn(expiredAt: Long = System.currentTimeMillis() + 3_600_000): CustomAuthState {
        val signed = CustomAuthState(IdentityServer.jwt(), "refresh-1", expiredAt)
        // runBlocking waits for the suspending user-info load and save. The test fails here if it
        // reports false.
        assertTrue(runBlocking { loadAndSaveUserInfo(context, signed) })
        return signed
    }

    @Test
    fun signInByIpStoresTheTokensAndTheAccount() {
        var result: Boolean? = null
        // The first lambda runs on success and the second on failure; result stays null until one
        // of them runs.
        OAuthManager.getInstance(context).authByIp({ result = true }, { result = false })
        waitFor { result != null }

        assertEquals(true, result)
        // single() also proves that exactly one token request was posted.
        assertEquals("ip", IdentityServer.grants.single()["grant_type"].asString)
        assertTrue(state.isAuthorized())
        val account = accounts.single()
        assertEquals("Ivanov I.", account.name)
        // The whole state, as JSON, is kept as the account's master_token auth token.
        assertEquals(state.toJsonString(), accountManager.peekAuthToken(account, "master_token"))
    }

    @Test
    fun failedIpSignInReportsFailure() {
        // Every grant now answers 401, so the IP grant fails.
        IdentityServer.tokenStatus = 401
        var result: Boolean? = null
        OAuthManager.getInstance(context).authByIp({ result = true }, { result = false })
        waitFor { result != null }

        assertEquals(false, result)
        assertFalse(state.isAuthorized())
        assertTrue(accounts.isEmpty())
    }

    @Test
    fun accountIsNamedByUserIdWhenTheNameIsAPseudonym() {
        // With this shortFio, the account is expected to take the user id 42 from userInfo as its
        // name.
        IdentityServer.shortFio = "Псевдоним"
        signIn()
        assertEquals("42", accounts.single().name)
        assertEquals("42", accountManager.getUserData(accounts.single(), "USER_ID"))
    }

    @Test
    fun refreshReplacesATokenNearItsEnd() {
        // Only 30,000 ms remain, which the test treats as near the end, so refreshTokenIfNeed is
        // expected to post a refresh grant.
        val old = signIn(expiredAt = System.currentTimeMillis() + 30_000)
        var done = false
        OAuthManager.getInstance(context).refreshTokenIfNeed { done = true }
        waitFor { done }

        val grant = IdentityServer.grants.single()
        assertEquals("refresh_token", grant["grant_type"].asString)
        // The refresh token sent is the one signIn stored.
        assertEquals("refresh-1", grant["refresh_token"].asString)
        assertNotEquals(old.accessToken, state.accessToken)
        assertEquals(state.toJsonString(), accountManager.peekAuthToken(accounts.single(), "master_token"))
    }

    @Test
    fun rejectedRefreshClearsTheSession() {
        signIn(expiredAt = System.currentTimeMillis() + 30_000)
        // Set after signIn, so only the refresh request is rejected.
        IdentityServer.tokenStatus = 401
        var done = false
        OAuthManager.getInstance(context).refreshTokenIfNeed { done = true }
        waitFor { done }

        assertFalse(state.isAuthorized())
        assertTrue(accounts.isEmpty())
    }

    @Test
    fun revokeSendsTheJtiAndSignsOut() {
        val signed = signIn()
        // The jti is read from the access token's payload. The revoke request must carry exactly
        // this id.
        val jti = com.auth0.android.jwt.JWT(signed.accessToken).id!!
        OAuthManager.getInstance(context).revokeToken()
        // revokeToken takes no callback, so the wait is for the server to have seen the request.
        waitFor { IdentityServer.revoked.isNotEmpty() }

        assertEquals(listOf(jti), IdentityServer.revoked)
        assertFalse(state.isAuthorized())
        assertTrue(accounts.isEmpty())
    }

    @Test
    fun onlyALaterStateReplacesTheStoredOne() {
        val manager = AuthStateManager.getInstance(context)
        // replace keeps the state that expires later: 1000 is before 2000, so "a" stays; 3000 is
        // after 2000, so "b" takes its place.
        manager.replace(CustomAuthState("a", "r", 2000))
        manager.replace(CustomAuthState("older", "r", 1000))
        assertEquals("a", AuthStateManager.getInstance(context).current.accessToken)
        manager.replace(CustomAuthState("b", "r", 3000))
        assertEquals("b", AuthStateManager.getInstance(context).current.accessToken)
    }

    /** Signs in on the web screen as the user does, up to the end of the screen; gives the authorize address and the result. */
    private fun signInOnTheWeb(): Pair<Uri, Boolean?> {
        var result: Boolean? = null
        OAuthManager.getInstance(context).authOnNewAccount(object : OAuthCallback {
            override fun onSuccess() { result = true }
            override fun onFail() { result = false }
        })
        // authOnNewAccount starts AuthActivity. Its intent is taken from the application, and the
        // activity is built from it.
        val started: Intent = shadowOf(app).nextStartedActivity
        val controller = Robolectric.buildActivity(AuthActivity::class.java, started).setup()
        val webView = controller.get().findViewById<WebView>(R.id.webView)
        // The address the web view last loaded carries the state that the redirect has to echo.
        val authorize = Uri.parse(shadowOf(webView).lastLoadedUrl)

        // The redirect the identity server would send after the user signs in, with code c-1 and
        // the same state.
        val redirect = "net.calmelor.intercom://app/oauth2redirect?code=c-1&state=" + authorize.getQueryParameter("state")
        // true means the client took the redirect over instead of loading it.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, redirect))
        waitFor { controller.get().isFinishing }
        assertTrue("the screen ends by itself", controller.get().isFinishing)
        // result is awaited only after the activity has been taken down to destroy.
        controller.pause().stop().destroy()
        waitFor { result != null }
        return authorize to result
    }

    @Test
    fun webSignInExchangesTheCodeAndReportsSuccess() {
        val (authorize, result) = signInOnTheWeb()
        assertEquals(TestServer.url + "/authorize", authorize.toString().substringBefore('?'))
        assertEquals("YOUR_CLIENT_ID", authorize.getQueryParameter("client_id"))

        val grant = IdentityServer.grants.single()
        assertEquals("authorization_code", grant["grant_type"].asString)
        assertEquals("c-1", grant["code"].asString)
        assertEquals("YOUR_CLIENT_SECRET", grant["client_secret"].asString)
        // The grant must carry a code_verifier exactly when the authorize address had a
        // code_challenge, as PKCE pairs them.
        assertEquals(authorize.getQueryParameter("code_challenge") != null, grant.has("code_verifier"))
        assertEquals(true, result)
        assertTrue(state.isAuthorized())
        assertEquals(1, accounts.size)
    }

    @Test
    fun webSignInEndsAsAFailureWithoutARefreshToken() {
        // Token answers now lack refresh_token. The web sign-in is expected to end as a failure.
        IdentityServer.refreshToken = false
        assertEquals(false, signInOnTheWeb().second)
        assertFalse(state.isAuthorized())
    }

    @Test
    fun anAccountWithoutATokenIsNotGiven() {
        // An account with a USER_ID but no master_token auth token.
        accountManager.addAccountExplicitly(Account("Ivanov I.", "com.calmelor.net"), "", Bundle().apply { putString("USER_ID", "42") })
        var failed = false
        getAccount(context, object : GetAccountCallback {
            // Reaching onSuccess fails the test.
            override fun onSuccess(userInfo: UserInfo, token: String) = fail("no token is stored")
            override fun onFail() { failed = true }
        })
        waitFor { failed }
        assertTrue(failed)
    }

    @Test
    fun withHawkStorageAnotherAccountTypeKeepsTheSession() {
        val given = OAuthInitializer.constants
        // Delegation keeps every other constant and turns off only account usage. The finally
        // restores the original for later tests.
        OAuthInitializer.constants = object : OAuthConstantHelper by given {
            override fun needAccountUsage() = false
        }
        try {
            signIn()
            // Adding an account of another type may notify account listeners on the main looper.
            // idle runs them, and the session must still hold.
            accountManager.addAccountExplicitly(Account("someone", "com.example.other"), "", null)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(state.isAuthorized())
        } finally {
            OAuthInitializer.constants = given
        }
    }
}
