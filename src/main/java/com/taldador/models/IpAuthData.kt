/*
 * Request body for a token grant that carries only client credentials. Gson writes it under
 * snake_case keys, and grantType defaults to "ip".
 */
package com.taldador.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class IpAuthData(
    @Expose
    @SerializedName("client_secret")
    val clientSecret: String,

    @Expose
    @SerializedName("client_id")
    val clientId: String,

    @Expose
    @SerializedName("grant_type")
    val grantType: String = "ip"
)
