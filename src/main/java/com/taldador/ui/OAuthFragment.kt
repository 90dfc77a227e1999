/*
 * Runs an OAuth sign-in inside an embedded WebView and reports how it ended to other components by
 * broadcast. On each resume, startAuth builds the request from OAuthInitializer.constants and
 * gives the WebView to AppAuthWebView, with this fragment as the listener. When the library calls
 * onUserAuthorize, the tokens become a CustomAuthState on an IO coroutine. That state is stored
 * either directly or through loadAndSaveUserInfo, and finishSuccess then sets isAuth, clears
 * cookies and finishes the activity. onDestroy reads isAuth to choose between the success and
 * failure broadcasts.
 */
package com.taldador.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView

import androidx.fragment.app.Fragment

import com.hadiidbouk.appauthwebview.AppAuthWebView
import com.hadiidbouk.appauthwebview.AppAuthWebViewData
import com.hadiidbouk.appauthwebview.IAppAuthWebViewListener
import com.taldador.OAuthInitializer
import com.taldador.R
import com.taldador.accounts.loadAndSaveUserInfo
import com.taldador.auth.AuthStateManager
import com.taldador.models.CustomAuthState

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import net.openid.appauth.AuthState

class OAuthFragment : Fragment(), IAppAuthWebViewListener {
    /**
     * Read again from the constants on each startAuth. When false, the token state is stored
     * straight away without loading user info.
     */
    private var isNeedCheckUserInfo = true

    /**
     * Only finishSuccess sets this. It decides which broadcast onDestroy sends.
     */
    private var isAuth = false

    companion object {
        const val TAG = "OAuthFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.activity_oauth, container, false)
    }

    /**
     * startAuth runs on every resume, so coming back to this screen starts the login request
     * again.
     */
    override fun onResume() {
        super.onResume()
        startAuth()
    }

    /**
     * The end of the screen sends exactly one of the two broadcasts: success once finishSuccess
     * has run, failure otherwise. Leaving the app for a while sends none, as the sign-in may still
     * succeed.
     */
    override fun onDestroy() {
        if (isAuth) {
            val intent = Intent()
            intent.action = "com.calmelor.oauth.action.success"
            activity!!.sendBroadcast(intent)
        } else if (activity!!.isFinishing) {
            val intent = Intent()
            intent.action = "com.calmelor.oauth.action.fail"
            activity!!.sendBroadcast(intent)
        }

        super.onDestroy()
    }

    private fun startAuth() {
        val oAuthConstants = OAuthInitializer.constants

        isNeedCheckUserInfo = oAuthConstants.needCheckUserInfo()

        val authData = AppAuthWebViewData()
        authData.apply {
            scope = oAuthConstants.scope
            clientId = oAuthConstants.clientId
            clientSecret = oAuthConstants.clientSecret
            responseType = oAuthConstants.responseType
            tokenEndpointUri = oAuthConstants.tokenEndpoint
            redirectLoginUri = oAuthConstants.redirectUri
            authorizationEndpointUri = oAuthConstants.authorizationEndpoint
            discoveryUri = oAuthConstants.discoveryUri
            redirectLogoutUri = oAuthConstants.redirectLogoutUri
            registrationEndpointUri = oAuthConstants.registrationEndpoint
            endSessionEndpointUri = oAuthConstants.endSessionEndpoint
            generateCodeVerifier = true
        }
        // JavaScript is turned on before the builder takes the view. The TV package also gets a
        // 140 percent initial scale.
        val webView = requireView().findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        if (webView.context.packageName == "net.calmelor.tv") {
            webView.setInitialScale(140)
        }

        // The builder looks up the same WebView again. Because this fragment is the listener, the
        // callbacks below receive the outcome.
        AppAuthWebView.Builder()
            .webView(requireView().findViewById(R.id.webView))
            .authData(authData)
            .listener(this)
            .build()
            .performLoginRequest()
    }

    private fun finishSuccess() {
        isAuth = true
        // Clearing the WebView cookies keeps a later sign-in in the WebView from reusing this
        // session's login. Below API 21 the older call is used instead.
        val cookieManager: CookieManager = CookieManager.getInstance()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null)
        } else {
            @Suppress("DEPRECATION")
            cookieManager.removeAllCookie()
        }
        // Finishing the activity leads to onDestroy, which then sees isAuth as true and sends the
        // success broadcast.
        activity!!.finish()
    }

    /**
     * The work runs in GlobalScope on the IO dispatcher, so the fragment's lifecycle does not
     * cancel it. The handler logs any exception before closing the screen.
     */
    override fun onUserAuthorize(authState: AuthState) {
        // A failure on the way (a missing value, a detached fragment) closes the screen, which
        // then reports failure.
        GlobalScope.launch(Dispatchers.IO + CoroutineExceptionHandler { _, e ->
            Log.e(TAG, "Error on authorization", e)
            activity?.finish()
        }) {
            // Each of the three token values must be non-null. For example, a response without a
            // refresh token throws here and goes to the handler.
            val currentState = CustomAuthState(
                accessToken = authState.accessToken!!,
                refreshToken = authState.refreshToken!!,
                expiredAt = authState.accessTokenExpirationTime!!
            )
            // Without the user-info check, the state is stored through AuthStateManager.replace.
            // return@launch keeps the check below from also running.
            if (!isNeedCheckUserInfo) {
                AuthStateManager.getInstance(requireContext()).replace(currentState)
                finishSuccess()
                return@launch
            }

            // The Boolean that loadAndSaveUserInfo returns decides whether the sign-in counts as a
            // success.
            if (loadAndSaveUserInfo(requireContext(), currentState)) {
                finishSuccess()
            } else {
                // If loading user info fails, the activity closes without marking success, so
                // onDestroy reports failure.
                requireActivity().finish()
            }
        }
    }

    /**
     * A connection error closes the screen. Since isAuth is still false and the activity is
     * finishing, onDestroy sends the failure broadcast.
     */
    override fun showConnectionErrorLayout() {
        requireActivity().finish()
    }

    /**
     * This callback and the other empty ones below do nothing in this fragment.
     */
    override fun hideConnectionErrorLayout() {
    }

    override fun showLoadingLayout() {
    }

    override fun hideLoadingLayout() {
    }

    override fun onLogoutFinish() {
    }
}
