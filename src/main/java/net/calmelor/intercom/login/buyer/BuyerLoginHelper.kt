package net.calmelor.intercom.login.buyer

import net.calmelor.intercom.MainApplication
import net.calmelor.intercom.api.TdApi
import net.calmelor.intercom.commoncode.models.TdApi.Auth

import retrofit2.Call

/**
 * The data side of the partner sign-in: checking the form, building the password request and
 * storing the auth it returns.
 */
class BuyerLoginHelper {

    /**
     * Both fields must hold something; a login of spaces only counts as empty.
     */
    fun isFilled(login: String, password: String): Boolean {
        return login.isNotBlank() && password.isNotEmpty()
    }

    /**
     * POST auth with BUYER_ID, LOGIN and PASS. The login is sent without surrounding spaces, the
     * password as typed.
     */
    fun authByPassword(login: String, password: String): Call<Auth> {
        return TdApi.exec().authByPassword(BUYER_ID, login.trim(), password)
    }

    fun storeAuth(auth: Auth) {
        MainApplication.instance.authUser.storeAuth(auth)
    }

    companion object {
        /**
         * The same buyer id the OAuth sign-in sends (LoginFragment.BUYER_ID).
         */
        const val BUYER_ID = 1
    }
}
