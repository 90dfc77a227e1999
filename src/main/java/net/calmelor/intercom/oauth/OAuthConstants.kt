/*
 * Supplies the fixed OAuth settings that the OAuthConstantHelper interface asks for. The API,
 * authorization and token URLs are not returned directly: each getter passes a path suffix and a
 * full default URL to Consts.ApiKeys.server and returns its result. Client credentials, redirect
 * URI, response type and scope come back as constants unchanged.
 */
package net.calmelor.intercom.oauth

import com.taldador.helpers.OAuthConstantHelper
import net.calmelor.intercom.commoncode.Consts

class OAuthConstants :  OAuthConstantHelper {

    companion object {
        private const val IS_API_URL = "https://api.provider.example"
        private const val ID_API_URL = "https://id.provider.example"
        private const val AUTHORIZATION_ENDPOINT = "https://id.provider.example/authorize"
        private const val CLIENT_ID = "YOUR_CLIENT_ID"
        private const val CLIENT_SECRET = "YOUR_CLIENT_SECRET"
        private const val TOKEN_ENDPOINT = "https://id.provider.example/token"
        private const val REDIRECT_URI = "net.calmelor.intercom://app/oauth2redirect"
        private const val RESPONSE_TYPE = "code"
        private const val SCOPE = "basic"

    }

    override val idApiUrl: String get() {
        // The two API base URLs pass an empty suffix, while the authorize and token endpoints pass
        // their own paths.
        return Consts.ApiKeys.server("", ID_API_URL)
    }
    override fun getIsApiUrl(): String {
        return Consts.ApiKeys.server("", IS_API_URL)
    }
    override val authorizationEndpoint: String get() {
        return Consts.ApiKeys.server("/authorize", AUTHORIZATION_ENDPOINT)
    }

    override val clientId: String get(){
        return CLIENT_ID
    }

    override val clientSecret: String get() {
        return CLIENT_SECRET
    }

    override val tokenEndpoint: String get() {
        return Consts.ApiKeys.server("/token", TOKEN_ENDPOINT)
    }

    override val redirectUri: String get() {
        return REDIRECT_URI
    }
    override val responseType: String get() {
        return RESPONSE_TYPE
    }

    override val scope: String get() {
        return SCOPE
    }

    /**
     * Returns true for every instance, with no condition.
     */
    override fun needAccountUsage(): Boolean {
        return true
    }

}
