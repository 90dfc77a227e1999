/*
 * Keeps the signed-in user's Auth as a serialized string in secure preferences and reports whether
 * a usable token exists. checkToken validates the session: if the stored access end time has
 * passed it refreshes and stores a new Auth, otherwise it asks the server to check the token, and
 * each path reports once through CheckTokenInterface. logout revokes the token, then clears
 * default preferences, secure storage, extension preferences and the local database.
 */
package net.calmelor.intercom

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.preference.PreferenceManager
import android.text.TextUtils

import de.adorsys.android.securestoragelibrary.SecurePreferences

import java.io.IOException
import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import net.calmelor.intercom.api.TdApi
import net.calmelor.intercom.commoncode.models.TdApi.Auth
import net.calmelor.intercom.extensions.NotificationService
import net.calmelor.intercom.preferences.ExtensionsPreferences
import net.calmelor.intercom.utils.Utils

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * Construct only once MainApplication.instance exists, since init reads its application context.
 */
class AuthUser constructor() {
    private var mSharedPrefs: SharedPreferences
    private val mContext: Context

    private inner class RevokeTokenTask : AsyncTask<Void, Void, Boolean>() {
        // Built when the task is, so it carries the token that logout wipes right after.
        private val tdApiCall = TdApi.exec().revokeToken()

        /**
         * Runs off the main thread; only a successful 204 reply gives true, while any other status
         * or an IOException gives false.
         */
        override fun doInBackground(vararg voids: Void?): Boolean {
            try {
                val response = tdApiCall.execute()
                if (response.isSuccessful && response.code() == 204) {
                    return true
                }
            } catch (e: IOException) {
                Timber.tag(TAG).e(e)
            }
            return false
        }
    }

    fun getAuth(): Auth? {
        // Reads the stored string under one fixed key each time, so it reflects the latest
        // storeAuth call.
        return Auth.deserialize(SecurePreferencesHelper.getLongStringValue(mContext, "SECURE_PREF_KEY"))
    }

    val isGuest: Boolean
        get() {
            // An empty stored string counts as guest without deserializing; otherwise the user is
            // a guest when no Auth is read or its TOKEN is empty.
            if (SecurePreferencesHelper.getLongStringValue(mContext, "SECURE_PREF_KEY") == "") {
                return true
            }
            val auth = getAuth()
            if (auth != null) {
                return TextUtils.isEmpty(auth.TOKEN)
            }
            return true
        }

    init {
        mContext = MainApplication.instance.getApplicationContext()
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext)
    }

    fun logout() {
        MainApplication.instance.authManager.revokeToken()
        RevokeTokenTask().execute()
        // The clears run whatever the revoke outcome, and apply writes the preference change
        // asynchronously.
        mSharedPrefs.edit().clear().apply()
        SecurePreferences.clearAllValues(mContext)
        NotificationService.stop(mContext)
        ExtensionsPreferences.clear(mContext)
        // Row deletion runs on the IO dispatcher, so logout returns before the database is empty.
        GlobalScope.launch(Dispatchers.IO) {
            MainApplication.instance.database.dataAccessObject().deleteAll()
        };
    }

    fun checkToken(callback: AuthUser.CheckTokenInterface) {
        // The empty Runnable means nothing waits for this refresh; the checks below start at once.
        MainApplication.instance.authManager
            .refreshTokenIfNeed(Runnable { })

        // Needs a stored Auth, since !! throws on null. Example: a past ACCESS_END makes after()
        // true and sends control to refreshToken.
        if(getAuth()!!.ACCESS_END!=null) {
            if (Calendar.getInstance().after(Utils.getExpiredDate(getAuth()!!.ACCESS_END))) {
                // The refresh's answer decides, so callback is called once.
                refreshToken(callback)
                return
            }
        }
        TdApi.exec().checkToken().enqueue(object : Callback<ResponseBody?> {
            public override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                // STATUS_OK or 201 reports true; every other status reports false.
                if (response.isSuccessful && (response.code() == Utils.STATUS_OK || response.code() == 201)) {
                    callback.onCheckToken(true)
                } else {
                    callback.onCheckToken(false)
                }
            }

            public override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                // A transport failure reports true, so being offline does not end the session.
                callback.onCheckToken(true)
            }
        })
    }

    private fun refreshToken(checkToken: AuthUser.CheckTokenInterface) {
        val tdApiCall = TdApi.exec().refreshToken()
        tdApiCall.enqueue(object : Callback<Auth?> {
            public override fun onResponse(call: Call<Auth?>, response: Response<Auth?>) {
                // Only 202 counts as refreshed; the body replaces the stored Auth before the
                // callback fires.
                if (response.code() == 202) {
                    storeAuth(response.body())
                    checkToken.onCheckToken(true)
                } else {
                    checkToken.onCheckToken(false)
                }
            }

            public override fun onFailure(call: Call<Auth?>, t: Throwable) {
                checkToken.onCheckToken(true)
            }
        })
    }

    fun storeAuth(auth: Auth?) {
        // A null auth throws here before anything is written, leaving the old value stored.
        val json = auth!!.serialize()
        SecurePreferencesHelper.setLongStringValue(mContext, "SECURE_PREF_KEY", json)
    }

    /**
     * Receives one verdict per checkToken call, true when the session may continue.
     */
    interface CheckTokenInterface {
        fun onCheckToken(isValid: Boolean)
    }

    companion object {
        private val TAG = AuthUser::class.java.simpleName
    }
}
