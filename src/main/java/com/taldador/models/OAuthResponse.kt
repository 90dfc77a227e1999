/*
 * Token response parsed by Gson. toExpireAt turns the relative lifetime into an absolute time in
 * epoch milliseconds.
 */
package com.taldador.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.concurrent.TimeUnit

class OAuthResponse(
    @Expose
    @SerializedName("tokenType")
    val tokenType: String,

    @Expose
    @SerializedName("expires_in")
    val expiresIn: Long,

    @Expose
    @SerializedName("access_token")
    val accessToken: String,

    @Expose
    @SerializedName("refresh_token")
    val refreshToken: String
) {
    fun toExpireAt(): Long {
        // The result is measured from the moment of the call, so it should be called as soon as
        // the response arrives. For example, expiresIn 3600 adds 3,600,000 ms to the current time.
        return System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(expiresIn)
    }
}
