/*
 * Manages sign-in and token lifetime for the app's OAuth session, as one process-wide instance
 * over the stored auth state from AuthStateManager and an account entry. Sign-in entry points
 * first check the stored state. If it is not authorized, they either start AuthActivity and wait
 * for its result through two app-local broadcast receivers, or try IP sign-in through
 * OAuthIpAuthenticator first. Token refresh sends the stored refresh token with the client id and
 * secret to IdApi; on success it replaces the stored state and the account token, and a shared
 * lock keeps refreshes from overlapping. Results reach callers on the main thread.
 */
package com.taldador.auth

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import com.taldador.OAuthInitializer
import com.taldador.accounts.GetAccountCallback
import com.taldador.accounts.existAccount
import com.taldador.accounts.removeAccount
import com.taldador.accounts.updateAuthToken
import com.taldador.api.id.IdApi
import com.taldador.helpers.OAuthConstantHelper
import com.taldador.models.AuthRefreshData
import com.taldador.models.CustomAuthState
import com.taldador.models.RevokeTokenData
import com.taldador.models.UserInfo
import com.taldador.ui.AuthActivity
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Built only through getInstance; the private constructor means the instance keeps the context
 * from the first call.
 */
class OAuthManager
private constructor(internal val context: Context) {
    // Client id and secret are read from OAuthInitializer once, when the instance is built.
    private val oauthConstants: OAuthConstantHelper = OAuthInitializer.constants
    // Receivers for the current AuthActivity launch are replaced on each launch. Each carries its
    // own isRegistered flag, so unregisterBroadcasts acts only on live ones.
    private var failReceiver: CustomBroadcast? = null
    private var successReceiver: CustomBroadcast? = null

    // Serialises sendUpdateAuthRequest and refreshTokenIfNeedSync, so only one refresh token is
    // exchanged at a time. A caller that waited reads the stored state after taking the lock, and
    // skips the request if the other refresh already made it unnecessary.
    private val updateLock = ReentrantLock()

    private fun registerSuccessBroadcast(callback: OAuthCallback) {
        successReceiver = object : CustomBroadcast() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Either result unregisters both receivers, so neither stays registered after the
                // first result arrives.
                unregisterBroadcasts(context!!)
                // Posted to the main thread as its own task rather than run inside onReceive.
                GlobalScope.async(Dispatchers.Main) { callback.onSuccess() }
            }
        }

        val filter = IntentFilter("com.calmelor.oauth.action.success")
        registerAppReceiver(successReceiver!!, filter)
        // Set only after registering, so unregisterBroadcasts knows this receiver is live.
        successReceiver!!.isRegistered = true
    }

    private fun registerAppReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        // From API 33 a receiver registered at runtime must say whether it is exported.
        // RECEIVER_NOT_EXPORTED stops other apps from sending it these actions; older versions
        // have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }

    private fun registerFailBroadcast(callback: OAuthCallback) {
        failReceiver = object : CustomBroadcast() {
            override fun onReceive(context: Context?, intent: Intent?) {
                unregisterBroadcasts(context!!)

                GlobalScope.async(Dispatchers.Main) { callback.onFail() }
            }
        }
        val filter = IntentFilter("com.calmelor.oauth.action.fail")
        registerAppReceiver(failReceiver!!, filter)
        failReceiver!!.isRegistered = true
    }

    // Can be called when nothing is registered, because null receivers and ones flagged
    // unregistered are skipped. The flag is cleared before unregisterReceiver, so if Android
    // throws IllegalArgumentException the receiver is still treated as gone and is not tried
    // again.
    internal fun unregisterBroadcasts(context: Context) {
        try {
            if (successReceiver != null && successReceiver!!.isRegistered) {
                successReceiver!!.isRegistered = false
                context.unregisterReceiver(successReceiver)
            }
            if (failReceiver != null && failReceiver!!.isRegistered) {
                failReceiver!!.isRegistered = false
                context.unregisterReceiver(failReceiver)
            }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            Log.e(TAG, "error on unregister receivers", e)
        }
    }

    // Decides from the stored auth state only. When it is authorized, the caller's callback gets
    // onSuccess on the main thread; otherwise getAccountCallback.onFail runs at once on the
    // calling thread, which the public methods use to fall back to the activity or to IP sign-in.
    private fun startAuth(
        callback: OAuthCallback,
        getAccountCallback: GetAccountCallback
    ) {
        if (AuthStateManager.getInstance(context).current.isAuthorized()) {
            GlobalScope.async(Dispatchers.Main) { callback.onSuccess() }
        } else {
            getAccountCallback.onFail()
        }
    }

    // A null runnable does nothing; a non-null one runs on the main thread.
    internal fun runRunnable(runnable: Runnable?) {
        GlobalScope.async(Dispatchers.Main) { runnable?.run() }
    }

    // Returns true only when a refresh was due, the server answered with a body, and the new state
    // was written to the account store. It returns false when no refresh was due, the request
    // failed or the account write failed.
    internal suspend fun sendUpdateAuthRequest(): Boolean {
        var result = false
        updateLock.lock()
        logDebug("begin update")

        val oldAuthState = AuthStateManager.getInstance(context).current
        // This early return must unlock by hand, because it comes before the try whose finally
        // releases the lock.
        if (!oldAuthState.needRefreshToken()) {
            logDebug("Dont need update token")
            logDebug("access_token: " + oldAuthState.accessToken)
            logDebug("refresh_token: " + oldAuthState.refreshToken)
            updateLock.unlock()
            return false
        }

        val refreshData = AuthRefreshData(
            oauthConstants.clientSecret, oauthConstants.clientId,
            oldAuthState.refreshToken
        )

        try {

            // The blocking execute call moves to the IO dispatcher, so this suspend method can be
            // called from the main dispatcher.
            val authResponse =
                withContext(Dispatchers.IO) { IdApi.exec().updateToken(refreshData).execute() }
            if (authResponse.isSuccessful && authResponse.body() != null) {
                val customAuthState = CustomAuthState.fromAuthResponse(authResponse.body()!!)
                logDebug("success send request for update token")
                logDebug("access_token: " + oldAuthState.accessToken)
                logDebug("refresh_token: " + oldAuthState.refreshToken)
                // The in-memory state is replaced before the account write, so it holds the new
                // tokens even when updateAuthToken returns false.
                AuthStateManager.getInstance(context).replace(customAuthState)
                result = updateAuthToken(context, customAuthState.toJsonString())
                if (result) {
                    logDebug("success update token in account manager")
                    logDebug("access_token: " + oldAuthState.accessToken)
                    logDebug("refresh_token: " + oldAuthState.refreshToken)
                } else {
                    logDebug("fail update token in account manager")
                    logDebug("access_token: " + oldAuthState.accessToken)
                    logDebug("refresh_token: " + oldAuthState.refreshToken)
                }
            } else {
                // On 401 both the stored state and the account are dropped. Any other error code
                // keeps them, so a later refresh can try again.
                if (authResponse.code() == 401) {
                    AuthStateManager.getInstance(context).clearAuth()
                    removeAccount(context)
                }
                Log.e(
                    TAG,
                    "Error on send request for update token.\nResponse code: " + authResponse.code() + "\nResponse error: " +
                            (if (authResponse.errorBody() != null) authResponse.errorBody()!!.string() else "")
                )
                logDebug("access_token: " + oldAuthState.accessToken)
                logDebug("refresh_token: " + oldAuthState.refreshToken)
            }
        } catch (e: Exception) {
            // Any exception from the network call onward is logged and swallowed. Result keeps its
            // last value, which is false unless updateAuthToken had already returned true.
            e.printStackTrace()
            Log.e(TAG, "Error on send request for update token")
            logDebug("access_token: " + oldAuthState.accessToken)
            logDebug("refresh_token: " + oldAuthState.refreshToken)
        } finally {
            updateLock.unlock()
        }

        return result
    }

    // Maps the refresh outcome to onSuccess or onFail on the main thread. A refresh that was not
    // due counts as onFail.
    internal suspend fun updateAuth(callback: OAuthCallback) {
        if (sendUpdateAuthRequest()) {
            GlobalScope.async(Dispatchers.Main) { callback.onSuccess() }
        } else {
            GlobalScope.async(Dispatchers.Main) { callback.onFail() }
        }
    }

    // Blocking form of sendUpdateAuthRequest. The request runs on the calling thread, which must
    // not be the main thread, where Android rejects network calls. An error response is only
    // logged, without the 401 clean-up of the suspend form.
    fun refreshTokenIfNeedSync(): Boolean {
        var result = false
        updateLock.lock()
        val oldAuthState = AuthStateManager.getInstance(context).current
        if (!oldAuthState.needRefreshToken()) {
            updateLock.unlock()
            Log.i(TAG, "Dont need update token")
            return false
        }
        val refreshData = AuthRefreshData(
            oauthConstants.clientSecret, oauthConstants.clientId,
            oldAuthState.refreshToken
        )
        try {
            val authResponse = IdApi.exec().updateToken(refreshData).execute()
            if (authResponse.isSuccessful && authResponse.body() != null) {
                val customAuthState =
                    CustomAuthState.fromAuthResponse(authResponse.body()!!)
                AuthStateManager.getInstance(context).replace(customAuthState)
                result = updateAuthToken(context, customAuthState.toJsonString())
            } else {
                Log.e(
                    TAG,
                    "Error on send request for update token.\nResponse code: " + authResponse.code() + "\nResponse error: " +
                            (if (authResponse.errorBody() != null) authResponse.errorBody()!!.string() else "")
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "Error on send request for update token")
        } finally {
            updateLock.unlock()
        }

        return result
    }


    private fun launchActivity(context: Context, callback: OAuthCallback) {
        // Receivers are registered before the activity starts, so a result broadcast sent right
        // away is not missed. Those of an earlier launch that never got a result go first.
        unregisterBroadcasts(this.context)
        registerSuccessBroadcast(callback)
        registerFailBroadcast(callback)

        val intent = Intent(context, AuthActivity::class.java)
        // Starting an activity from a non-Activity context, such as the application, needs
        // FLAG_ACTIVITY_NEW_TASK. Started from an Activity, it joins that activity's task.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }


    // Returns at once. The runnable then runs on the main thread after the attempt, whether the
    // refresh succeeded, failed or was not due.
    fun refreshTokenIfNeed(afterUpdateTokenRunnable: Runnable?) {
        GlobalScope.async(Dispatchers.IO) {
            updateAuth(object : OAuthCallback {
                override fun onSuccess() {
                    afterUpdateTokenRunnable?.run()
                }

                override fun onFail() {
                    afterUpdateTokenRunnable?.run()
                }
            })
        }
    }

    // Reuses a stored authorized session when there is one. Otherwise it opens AuthActivity from
    // the manager's own context, which adds FLAG_ACTIVITY_NEW_TASK unless that context is an
    // Activity.
    fun auth(callback: OAuthCallback) {
        startAuth(callback, object : GetAccountCallback {
            override fun onSuccess(userInfo: UserInfo, token: String) {
                successGettingAccount(token, callback)
            }

            override fun onFail() {
                launchActivity(context, callback)
            }
        })
    }

    // Same as auth(callback), but AuthActivity is started from the given activity, in its task.
    fun auth(activity: Activity, callback: OAuthCallback) {
        startAuth(callback, object : GetAccountCallback {
            override fun onSuccess(userInfo: UserInfo, token: String) {
                successGettingAccount(token, callback)
            }

            override fun onFail() {
                launchActivity(activity, callback)
            }
        })
    }

    // Opens AuthActivity even when an authorized session is already stored.
    fun authOnNewAccount(activity: Activity, callback: OAuthCallback) =
        launchActivity(activity, callback)

    fun authOnNewAccount(callback: OAuthCallback) = launchActivity(context, callback)

    fun authByIp(callback: OAuthCallback) {
        OAuthIpAuthenticator.getInstance(context).authByIp(callback)
    }

    // Wraps the two runnables in a callback. Each may be null and is posted to the main thread.
    fun authByIp(successAuthorizationRunnable: Runnable?, failAuthorizationRunnable: Runnable?) {
        val callback = object : OAuthCallback {
            override fun onSuccess() {
                runRunnable(successAuthorizationRunnable)
            }

            override fun onFail() {
                runRunnable(failAuthorizationRunnable)
            }
        }
        OAuthIpAuthenticator.getInstance(context).authByIp(callback)
    }

    // Tries three steps in turn: the stored session, then IP sign-in, then auth(callback), which
    // checks the stored state again before opening AuthActivity.
    fun mixedAuth(callback: OAuthCallback) {
        startAuth(callback, object : GetAccountCallback {
            override fun onSuccess(userInfo: UserInfo, token: String) {
                successGettingAccount(token, callback)
            }

            override fun onFail() {
                OAuthIpAuthenticator.getInstance(context)
                    .authByIp(object : OAuthCallback {
                        override fun onSuccess() {
                            GlobalScope.async(Dispatchers.Main) { callback.onSuccess() }
                        }

                        override fun onFail() {
                            auth(callback)
                        }
                    })
            }
        })
    }

    // Same chain, but the last step opens AuthActivity from the given activity; the IP step still
    // uses the manager's context.
    fun mixedAuth(activity: Activity, callback: OAuthCallback) {
        startAuth(callback, object : GetAccountCallback {
            override fun onSuccess(userInfo: UserInfo, token: String) {
                successGettingAccount(token, callback)
            }

            override fun onFail() {
                OAuthIpAuthenticator.getInstance(context)
                    .authByIp(object : OAuthCallback {
                        override fun onSuccess() {
                            GlobalScope.async(Dispatchers.Main) { callback.onSuccess() }
                        }

                        override fun onFail() {
                            auth(activity, callback)
                        }
                    })
            }
        })
    }

    // Runnable form of mixedAuth. An IP success runs the success runnable directly, and the final
    // fallback opens AuthActivity from the manager's context.
    fun mixedAuth(successAuthorizationRunnable: Runnable?, failAuthorizationRunnable: Runnable?) {
        val callback = object : OAuthCallback {
            override fun onSuccess() {
                runRunnable(successAuthorizationRunnable)
            }

            override fun onFail() {
                runRunnable(failAuthorizationRunnable)
            }
        }
        startAuth(callback, object : GetAccountCallback {
            override fun onSuccess(userInfo: UserInfo, token: String) {
                successGettingAccount(token, callback)
            }

            override fun onFail() {
                OAuthIpAuthenticator.getInstance(context)
                    .authByIp(object : OAuthCallback {
                        override fun onSuccess() {
                            runRunnable(successAuthorizationRunnable)
                        }

                        override fun onFail() {
                            auth(callback)
                        }
                    })
            }
        })
    }

    // Does nothing unless the stored JWT has a non-empty id. Local sign-out happens first and
    // synchronously, so the session is gone even if the server revoke later fails. The revoke
    // request runs in the background and its result is only logged.
    fun revokeToken() {
        val authStateManager = AuthStateManager.getInstance(context)
        val tokenId = authStateManager.getJWT()?.id
        if (tokenId.isNullOrEmpty())
            return
        authStateManager.clearAuth()
        removeAccount(context)
        GlobalScope.async(Dispatchers.IO) {
            try {
                val revokeResponse =
                    withContext(Dispatchers.IO) { IdApi.exec().revokeToken(RevokeTokenData(tokenId)).execute() }

                if (revokeResponse.isSuccessful) {
                    Log.i(TAG, "successful revoke token")
                } else {
                    Log.e(TAG, "error on revoke token")
                }

            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "Error on revoke token")
            }
        }

    }

    // An authorized state with no matching account counts as signed out. revokeToken clears the
    // state, so later calls return false from the first check.
    fun isAuthorize(): Boolean {
        return if (AuthStateManager.getInstance(context).current.isAuthorized()) {
            if (!existAccount(context)) {
                revokeToken()
                return false
            }
            return true
        } else {
            false
        }
    }

    // True when the stored state reports that its token needs refreshing, which is the same check
    // that makes the refresh methods send a request.
    val isExpireToken: Boolean
        get() = AuthStateManager.getInstance(context).current.needRefreshToken()


    // Returns the id field of getJWT(), the same value revokeToken sends. The raw stored
    // accessToken is what jwt returns.
    fun getAccessToken(): String? {
        return AuthStateManager.getInstance(context).getJWT()?.id
    }

    val jwt: String?
        get() = AuthStateManager.getInstance(context).current.accessToken

    // String form of the object from getJWT(), or null when there is none.
    val jWT: String?
        get() = AuthStateManager.getInstance(context).getJWT()?.toString()

    private fun logDebug(message: String) {
    }

    internal fun successGettingAccount(token: String, callback: OAuthCallback) {
    }

    // Adds a registration flag, because BroadcastReceiver itself does not report whether it is
    // registered.
    abstract class CustomBroadcast : BroadcastReceiver() {
        var isRegistered: Boolean = false
    }

    companion object {
        /**
         * Full class name, used as the log tag for every message here.
         */
        val TAG: String = OAuthManager::class.java.name

        private var instance: OAuthManager? = null

        /**
         * Creates the instance on first use. The context from that first call is kept, and
         * contexts passed later are ignored.
         */
        fun getInstance(context: Context): OAuthManager {
            if (instance == null) {
                instance = OAuthManager(context)
            }
            return instance!!
        }
    }

}
