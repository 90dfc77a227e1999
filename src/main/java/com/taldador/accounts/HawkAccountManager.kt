/*
 * Keeps an account, its user data and a token in Hawk storage under three fixed keys. setAccount
 * and setToken write these entries separately. removeAccount deletes all three entries and then
 * asks OAuthManager to revoke the token.
 */
package com.taldador.accounts

import android.accounts.Account
import android.content.Context
import com.taldador.auth.OAuthManager
import com.orhanobut.hawk.Hawk

object HawkAccountManager {

    private const val accountKey = "account"
    private const val tokenKey = "token"
    private const val dataKey = "data"

    fun removeAccount(context: Context) {
        Hawk.delete(accountKey)
        Hawk.delete(tokenKey)
        Hawk.delete(dataKey)

        OAuthManager.getInstance(context).revokeToken()
    }

    /**
     * Writes the account and its data but not the token, which only setToken writes.
     */
    fun setAccount(account: Account, userData: UserData) {
        Hawk.put(accountKey, account)
        Hawk.put(dataKey, userData)
    }

    /**
     * Evaluated on each access, so it returns null whenever no token is stored.
     */
    val token get() = Hawk.get<String?>(tokenKey)

    fun setToken(token: String?) {
        Hawk.put(tokenKey, token)
    }

    val hasAccount get() = Hawk.contains(accountKey)

    val hasToken get() = Hawk.contains(tokenKey)

    val hasData get() = Hawk.contains(dataKey)

    val account get() = Hawk.get<Account?>(accountKey)

    val accountData get() = Hawk.get<UserData?>(dataKey)
}
