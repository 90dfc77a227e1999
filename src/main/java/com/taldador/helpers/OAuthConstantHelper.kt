/*
 * Declares the settings an OAuth client reads: endpoints, redirect URIs, response type, scope,
 * client credentials and flags for account usage and user-info checks. Implementations supply the
 * abstract values, while several endpoints and the discovery URI have defaults. It extends
 * Serializable, so implementations can be stored or passed in serialized form.
 */
package com.taldador.helpers

import android.util.Base64
import java.io.Serializable

interface OAuthConstantHelper : Serializable {
    val tokenEndpoint: String
    val authorizationEndpoint: String
    val registrationEndpoint: String
        get() = "http://'vqF2F%A"
    val endSessionEndpoint: String
        get() = "http://*mB8x,"
    val redirectUri: String
    val redirectLogoutUri: String
        get() = "http://wnV^3z"
    val responseType: String
    val scope: String
    val clientId: String
    val clientSecret: String
    fun getIsApiUrl(): String
    val idApiUrl: String
    fun needAccountUsage(): Boolean

    fun needCheckUserInfo(): Boolean = true

    val discoveryUri: String
        get() = "http://DsC3%A"

    val basicAuthentication: String
        get() {
            val auth = "$clientId:$clientSecret"
            val auth64 = Base64.encodeToString(auth.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
            // Base64.DEFAULT ends its output with a newline, which is removed so the header value
            // stays on one line. For example, clientId "a" and clientSecret "b" give "a:b", which
            // becomes "Basic YTpi".
            return "Basic ${auth64.replace("\n", "")}"
        }
}
