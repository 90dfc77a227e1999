/*
 * Keeps one signed-in user in one of two stores, chosen by needAccountUsage(): the Android
 * AccountManager under AccountConstants.ACCOUNT_TYPE, or HawkAccountManager. loadAndSaveUserInfo
 * checks the access token, fetches user info and passes it, with the auth state as JSON, to
 * saveAccount, which stores it as the "master_token". getAccount reads the account and token back
 * and answers through GetAccountCallback on the main thread. updateAuthToken overwrites that
 * token, removeAccount deletes the account, and addAccountListener revokes the token once the
 * system store no longer holds an account of this type.
 */
package com.taldador.accounts

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.OnAccountsUpdateListener
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import com.auth0.android.jwt.JWT
import com.taldador.OAuthInitializer
import com.taldador.api.`is`.IsApi
import com.taldador.auth.AuthStateManager
import com.taldador.auth.OAuthManager
import com.taldador.models.CustomAuthState
import com.taldador.models.UserInfo
import com.taldador.utils.AccountConstants

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val TAG = "Accounts.kt"

/**
 * Проверка есть ли авторизация на пользователя
 */
fun existAccount(context: Context): Boolean {
    return if (OAuthInitializer.constants.needAccountUsage()) {
        val accountManager = AccountManager.get(context)
        val accounts = accountManager.getAccountsByType(AccountConstants.ACCOUNT_TYPE)
        accounts.isNotEmpty()
    } else {
        HawkAccountManager.hasAccount
    }
}

/**
 * Удалить аккаунт
 */
fun removeAccount(context: Context) {
    if (OAuthInitializer.constants.needAccountUsage()) {
        val am = AccountManager.get(context)
        // Only the first account of this type is removed, and the call passes no callback or
        // handler, so the result is not checked.
        val account = am.accounts.firstOrNull { it.type == AccountConstants.ACCOUNT_TYPE }
        account?.let { am.removeAccount(account, null, null) }
    } else {
        HawkAccountManager.removeAccount(context)
    }
}

/**
 * Сохрание пользователя
 */
private fun saveAccount(context: Context, userInfo: UserInfo, masterInfo: String?) {
    // The name falls back to userId when shortFio is empty or contains the substring, ignoring
    // case; for example, a shortFio of "псевдо" in lower case still yields userId.
    val accountName =
        if (userInfo.shortFio.contains("Псевдо", true) || TextUtils.isEmpty(userInfo.shortFio))
            userInfo.userId
        else
            userInfo.shortFio
    val account = Account(accountName, AccountConstants.ACCOUNT_TYPE)

    if (OAuthInitializer.constants.needAccountUsage()) {
        val am = AccountManager.get(context)

        val userData = Bundle()
        userData.putString(AccountConstants.USER_DATA_KEY_USER_ID, userInfo.userId)

        val oldAccount = am.accounts.firstOrNull { it.type == AccountConstants.ACCOUNT_TYPE }
        // Account equality compares name and type. The same name keeps the existing account and
        // replaces only its token. A different name first removes the old account, then adds a new
        // one with an empty password and the user id.
        if (oldAccount == account) {
            am.setAuthToken(oldAccount, "master_token", masterInfo)
        } else {
            oldAccount?.let { am.removeAccount(it, null, null) }
            am.addAccountExplicitly(account, "", userData)
            am.setAuthToken(account, "master_token", masterInfo)
        }
    } else {
        val userData = UserData(userInfo.userId)
        // This follows the same rule as the AccountManager branch; the old Hawk account is removed
        // only when one is present.
        if (HawkAccountManager.account == account) {
            HawkAccountManager.setToken(masterInfo)
        } else {
            if (HawkAccountManager.account != null)
                HawkAccountManager.removeAccount(context)
            HawkAccountManager.setAccount(account, userData)
            HawkAccountManager.setToken(masterInfo)
        }
    }
}

/**
 * Получить учетку пользователя
 */
fun getAccount(context: Context, callback: GetAccountCallback) {
    if (OAuthInitializer.constants.needAccountUsage()) {
        val am = AccountManager.get(context)
        val accounts = am.getAccountsByType(AccountConstants.ACCOUNT_TYPE)
        // Even a result known at once is posted to the main dispatcher, so the callback always
        // arrives later and on the main thread.
        if (accounts.isEmpty()) {
            GlobalScope.launch(Dispatchers.Main) {
                callback.onFail()
            }
        } else {
            val account = accounts.first()
            // Without a dispatcher, GlobalScope.launch runs on Dispatchers.Default, so getUserData
            // below also runs off the main thread. Only the first account of the type is read.
            GlobalScope.launch {
                val masterToken = withContext(Dispatchers.Default) {
                    // blockingGetAuthToken must not run on the main thread. True asks
                    // AccountManager to notify the user if the token cannot be obtained. A failing
                    // authenticator counts as no token.
                    try { am.blockingGetAuthToken(account, "master_token", true) } catch (e: Exception) { null }
                }
                val userId = am.getUserData(account, AccountConstants.USER_DATA_KEY_USER_ID)
                val userInfo = UserInfo(account.name, userId)
                GlobalScope.launch(Dispatchers.Main) {
                    // Without a token the account is of no use, as in the Hawk branch below.
                    if (masterToken != null) callback.onSuccess(userInfo, masterToken) else callback.onFail()
                }
            }
        }
    } else {
        val account = HawkAccountManager.account
        if (account == null) {
            GlobalScope.launch(Dispatchers.Main) {
                callback.onFail()
            }
        } else {
            // The token is read on Default. onSuccess is posted through a further launch, while
            // onFail is called directly inside this coroutine; both run on Main.
            GlobalScope.launch(Dispatchers.Main) {
                val token = withContext(Dispatchers.Default) {
                    HawkAccountManager.token
                }
                if (token != null) {
                    val userId = HawkAccountManager.accountData?.userId
                    if (userId != null) {
                        val userInfo = UserInfo(account.name, userId)
                        GlobalScope.launch(Dispatchers.Main) {
                            callback.onSuccess(userInfo, token)
                        }
                    } else callback.onFail()
                } else callback.onFail()
            }
        }
    }
}

/**
 * Обновить токен авторизации
 */
fun updateAuthToken(context: Context, token: String): Boolean {
    // Returns whether an account existed to receive the token. In AccountManager mode, only the
    // first account of the type is updated.
    return if (OAuthInitializer.constants.needAccountUsage()) {
        val accountManager = AccountManager.get(context)
        val accounts = accountManager.getAccountsByType(AccountConstants.ACCOUNT_TYPE)
        if (accounts.isNotEmpty()) {
            accountManager.setAuthToken(
                accounts.first(),
                "master_token",
                token
            )
            true
        } else {
            false
        }
    } else {
        if (HawkAccountManager.account == null) {
            false
        } else {
            HawkAccountManager.setToken(token)
            true
        }
    }
}

/**
 * Загрузить и сохранить пользователя
 */
suspend fun loadAndSaveUserInfo(context: Context, authState: CustomAuthState): Boolean {
    try {
        val jwtAccessToken = JWT(authState.accessToken)
        // JWT.id is the token's "jti" claim. If it is missing, the function returns false without
        // changing any stored state. A malformed token throws instead and lands in the catch
        // below.
        val tokenId = jwtAccessToken.id ?: return false
        val response = withContext(Dispatchers.IO) {
            IsApi.exec(tokenId).getUserInfo().execute()
        }
        // A failed response or a null body returns false and leaves the existing auth state
        // untouched, unlike an exception.
        if (response.isSuccessful && response.body() != null) {
            val userInfo = response.body()!!
            // The account is saved before the auth state is replaced. Its stored "master_token" is
            // the whole auth state as JSON, not the access token alone.
            saveAccount(context, userInfo, authState.toJsonString())
            AuthStateManager.getInstance(context).replace(authState)
            return true
        }
    } catch (ex: Exception) {
        ex.printStackTrace()
        Log.e(TAG, "Error on saving account", ex)
        // Any exception clears the stored auth, whether it comes from decoding, the network call
        // or saving.
        AuthStateManager.getInstance(context).clearAuth()
    }
    return false
}

/**
 * Отозвать токен, если учетная запись удалена из системы
 */
fun addAccountListener(context: Context) {
    val am = AccountManager.get(context)
    // The handler is null, so this runs on the main thread. False skips the immediate call with
    // the current accounts, so revocation happens only after a change leaves no account of this
    // type. Hawk storage keeps no system account, so there only Hawk's own removal revokes.
    am.addOnAccountsUpdatedListener(OnAccountsUpdateListener {
        val ownAccount = it.firstOrNull { account -> account.type == AccountConstants.ACCOUNT_TYPE }
        if (ownAccount == null && OAuthInitializer.constants.needAccountUsage()) {
            OAuthManager.getInstance(context).revokeToken()
        }
    }, null, false)
}
