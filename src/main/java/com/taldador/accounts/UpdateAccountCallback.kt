/*
 * Callback contract that only reports whether an account update succeeded or failed, with no
 * payload.
 */
package com.taldador.accounts

interface UpdateAccountCallback {
    fun onSuccess()

    fun onFail()
}
