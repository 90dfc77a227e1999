/*
 * Body for revoking a token. It has no SerializedName, so the value is written under the key named
 * by the property itself.
 */
package com.taldador.models

data class RevokeTokenData(
    val token: String
)
