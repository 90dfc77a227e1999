/*
 * Answers AccountManager for this account type. addAccount returns an intent to AuthActivity that
 * carries the caller's response. getAuthToken returns the cached token with the account's name and
 * type, or a sign-in intent when there is none. The edit, confirm and update requests return null,
 * and hasFeatures reports false.
 */
package com.taldador.auth

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.taldador.ui.AuthActivity
import com.taldador.utils.AccountConstants

/**
 * The system authenticator for accounts of type AccountConstants.ACCOUNT_TYPE. Adding an account
 * starts the web sign-in; the token is the master_token that sign-in stored on the account.
 */
class OAuthAuthenticator(private val context: Context) : AbstractAccountAuthenticator(context) {

    override fun addAccount(
        response: AccountAuthenticatorResponse?, accountType: String?, authTokenType: String?,
        requiredFeatures: Array<out String>?, options: Bundle?
    ): Bundle {
        val intent = Intent(context, AuthActivity::class.java)
        // AuthActivity gets the pending AccountManager response, so it can send the result of the
        // new account back to the caller.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
        return Bundle().apply { putParcelable(AccountManager.KEY_INTENT, intent) }
    }

    override fun getAuthToken(
        response: AccountAuthenticatorResponse?, account: Account, authTokenType: String?, options: Bundle?
    ): Bundle {
        // peekAuthToken only reads the token cached on the account. The requested authTokenType is
        // ignored, and TOKEN_TYPE is always looked up.
        val token = AccountManager.get(context).peekAuthToken(account, AccountConstants.TOKEN_TYPE)
        val result = Bundle()
        if (token.isNullOrEmpty()) {
            // No stored token: the user has to sign in again.
            result.putParcelable(AccountManager.KEY_INTENT, Intent(context, AuthActivity::class.java))
        } else {
            // Name, type and token together form a completed result, so the caller gets the token
            // with no further step.
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name)
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type)
            result.putString(AccountManager.KEY_AUTHTOKEN, token)
        }
        return result
    }

    /**
     * The label shown for a token type is the type string itself, null included.
     */
    override fun getAuthTokenLabel(authTokenType: String?): String? = authTokenType

    override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle? = null

    override fun confirmCredentials(response: AccountAuthenticatorResponse?, account: Account?, options: Bundle?): Bundle? = null

    override fun updateCredentials(
        response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?, options: Bundle?
    ): Bundle? = null

    /**
     * False for any features, so a search for accounts with required features never matches these
     * accounts.
     */
    override fun hasFeatures(response: AccountAuthenticatorResponse?, account: Account?, features: Array<out String>?): Bundle =
        Bundle().apply { putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false) }
}
