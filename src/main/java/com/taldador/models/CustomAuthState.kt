/*
 * Holds the stored token pair and its expiry time in epoch milliseconds. It is converted to and
 * from JSON with Gson and can be built from an OAuthResponse.
 */
package com.taldador.models

import com.google.gson.Gson

class CustomAuthState(
    val accessToken: String = "",
    val refreshToken: String = "",
    val expiredAt: Long = 0
) {
    fun toJsonString(): String {
        return Gson().toJson(this)
    }

    fun needRefreshToken(): Boolean {
        // Asks for a refresh once less than a minute remains. With expiredAt 100000 and a current
        // time of 50000, the check is 100000 < 110000, which is true. The default expiredAt of 0
        // always needs a refresh.
        return expiredAt < System.currentTimeMillis() + EXPIRY_TIME_TOLERANCE_MS
    }

    // Gson may leave the tokens null despite the declared types
    fun isAuthorized(): Boolean {
        return !accessToken.isNullOrEmpty() && !refreshToken.isNullOrEmpty()
    }

    companion object {
        const val EXPIRY_TIME_TOLERANCE_MS = 60 * 1000
        fun fromJSON(json: String): CustomAuthState {
            return Gson().fromJson(json, CustomAuthState::class.java)
        }

        fun fromAuthResponse(authResponse: OAuthResponse): CustomAuthState {
            return CustomAuthState(authResponse.accessToken, authResponse.refreshToken, authResponse.toExpireAt())
        }
    }
}
