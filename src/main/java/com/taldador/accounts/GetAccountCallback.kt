/*
 * Callback contract that receives the fetched user info with its token on success, or nothing on
 * failure.
 */
package com.taldador.accounts

import com.taldador.models.UserInfo

interface GetAccountCallback {
    fun onSuccess(userInfo: UserInfo, token: String)

    fun onFail()
}
