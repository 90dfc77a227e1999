package net.calmelor.intercom.oauth

import com.taldador.helpers.OAuthConstantHelper

/**
 * Fixed settings for an authorization code flow ("code" response type, scope "basic"), returned
 * unchanged on every call.
 */
class OAuthConstants :  OAuthConstantHelper {

    companion object {
        private const val IS_API_URL = "https://api.provider.example"
        private const val ID_API_URL = "https://id.provider.example"
        private const val AUTHORIZATION_ENDPOINT = "https://id.provider.example/authorize"
        private const val CLIENT_ID = "YOUR_CLIENT_ID"
        private const val CLIENT_SECRET = "YOUR_CLIENT_SECRET"
        private const val TOKEN_ENDPOINT = "https://id.provider.example/token"
        /**
         * Custom-scheme redirect. It must match the scheme the app registers for the authorization
         * response, or the code never reaches the app.
         */
        private const val REDIRECT_URI = "net.calmelor.intercom://app/oauth2redirect"
        private const val RESPONSE_TYPE = "code"
        private const val SCOPE = "basic"

    }

    override fun getIdApiUrl(): String {
        return ID_API_URL
    }
    override fun getIsApiUrl(): String {
        return IS_API_URL
    }
    override fun getAuthorizationEndpoint(): String {
        return AUTHORIZATION_ENDPOINT
    }

    override fun getClientId(): String{
        return CLIENT_ID
    }

    override fun getClientSecret(): String {
        return CLIENT_SECRET
    }

    override fun getTokenEndpoint(): String {
        return TOKEN_ENDPOINT
    }

    override fun getRedirectUri(): String {
        return REDIRECT_URI
    }
    override fun getResponseType(): String {
        return RESPONSE_TYPE
    }

    override fun getScope(): String {
        return SCOPE
    }

    override fun needAccountUsage(): Boolean {
        return true
    }

}
