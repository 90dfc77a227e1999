/*
 * Gets an OAuth token using the app's client credentials, stores it as the current auth state,
 * then loads user info and reports the outcome to a callback on the main thread. authByIp starts
 * sendIpAuthRequest on the IO dispatcher, and a lock makes concurrent requests run one at a time.
 * Every failure path ends in onFail.
 */
package com.taldador.auth

import android.content.Context
import android.util.Log
import com.taldador.OAuthInitializer
import com.taldador.accounts.loadAndSaveUserInfo
import com.taldador.api.id.IdApi
import com.taldador.helpers.OAuthConstantHelper
import com.taldador.models.CustomAuthState
import com.taldador.models.IpAuthData
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class OAuthIpAuthenticator(private val context: Context) {

    companion object {

        private val TAG = OAuthIpAuthenticator::class.java.name
        private var instance: OAuthIpAuthenticator? = null

        /**
         * Creates the shared instance on first use, so the context passed by the first caller is
         * the one kept for later calls.
         */
        fun getInstance(context: Context): OAuthIpAuthenticator {
            if (instance == null) {
                instance = OAuthIpAuthenticator(context)
            }
            return instance!!
        }
    }

    private val oauthConstants: OAuthConstantHelper = OAuthInitializer.constants
    private val authLock = ReentrantLock()


    fun authByIp(callback: OAuthCallback) {
        GlobalScope.async(Dispatchers.IO) {
            sendIpAuthRequest(callback)
        }
    }


    suspend fun sendIpAuthRequest(callback: OAuthCallback) {
        // The lock stays held through the network call and the user-info load, so a second request
        // waits for the first to finish; the finally block releases it on early return and on
        // exceptions.
        authLock.lock()
        try {

            val data = IpAuthData(oauthConstants.clientSecret, oauthConstants.clientId)

            val response = withContext(Dispatchers.IO) {
                IdApi.exec().getToken(data).execute()
            }

            // A non-successful status and a missing body are both treated as failure.
            if (!response.isSuccessful || response.body() == null) {
                errorSendRequest(callback)
                return
            }

            val authState = CustomAuthState.fromAuthResponse(response.body()!!)
            // The auth state is replaced before user info loads, so it stays stored even when that
            // load fails.
            AuthStateManager.getInstance(context).replace(authState)

            val success = loadAndSaveUserInfo(context, authState)
            if (success) {
                GlobalScope.async(Dispatchers.Main) {
                    callback.onSuccess()
                }
            } else {
                Log.e(TAG, "Error on load and creating account")
                GlobalScope.async(Dispatchers.Main) {
                    callback.onFail()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Exceptions from the network call or from parsing the response end in the same
            // failure callback.
            errorSendRequest(callback)
        } finally {
            authLock.unlock()
        }
    }

    private fun errorSendRequest(callback: OAuthCallback) {
        Log.e(TAG, "Error on send request for getting token")
        GlobalScope.async(Dispatchers.Main) {
            callback.onFail()
        }
    }

}
