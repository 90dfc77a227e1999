/*
 * User data read from the JSON keys shortFio and USER_ID. It is Serializable, so it can be stored
 * or passed in serialized form.
 */
package com.taldador.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class UserInfo(
    @Expose
    @SerializedName("shortFio")
    val shortFio: String,

    @Expose
    @SerializedName("USER_ID")
    val userId: String
) : Serializable
