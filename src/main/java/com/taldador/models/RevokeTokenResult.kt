/*
 * Reply to a revoke request, which Gson reads from the boolean "result" key.
 */
package com.taldador.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class RevokeTokenResult(
    @Expose
    @SerializedName("result")
    val result: Boolean
)
