/*
 * Request body for a refresh-token grant that Gson writes under snake_case keys. Because grantType
 * defaults to "refresh_token", callers pass only the credentials and the token.
 */
package com.taldador.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class AuthRefreshData(
    @Expose
    @SerializedName("client_secret")
    val clientSecret: String,

    @Expose
    @SerializedName("client_id")
    val clientId: String,

    @Expose
    @SerializedName("refresh_token")
    val refreshToken: String,

    @Expose
    @SerializedName("grant_type")
    val grantType: String = "refresh_token"
)
