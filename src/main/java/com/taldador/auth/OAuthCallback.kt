/*
 * Callback contract that only reports success or failure, with no payload.
 */
package com.taldador.auth

interface OAuthCallback {
    fun onSuccess()

    fun onFail()
}
