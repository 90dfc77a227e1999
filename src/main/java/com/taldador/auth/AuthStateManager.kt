/*
 * Persists one CustomAuthState as JSON in private shared preferences, caches it in memory and
 * hands out a single shared instance through getInstance. Reads and writes hold a lock. A missing
 * or unparseable stored value yields a new default CustomAuthState instead of an error. replace
 * keeps a new state only when it expires later. After a replace or a clear, the shared instance is
 * swapped for a new one with an empty cache, so that instance's first access rereads storage.
 */
package com.taldador.auth

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.auth0.android.jwt.JWT
import com.taldador.models.CustomAuthState
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONException

class AuthStateManager private constructor(val context: Context) {
    private val mPrefs: SharedPreferences = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE)
    private val mPrefsLock: ReentrantLock = ReentrantLock()
    private var mCurrentAuthState: CustomAuthState? = null

    val current: CustomAuthState
        get() {
            if (mCurrentAuthState == null) {
                mCurrentAuthState = readState()
            }
            return mCurrentAuthState!!
        }

    // Only a state that expires later than the stored one replaces it
    fun replace(state: CustomAuthState): CustomAuthState {
        // A state expiring at 200 replaces one expiring at 100; an equal or earlier expiry is
        // ignored, and the current state is returned unchanged.
        if (state.expiredAt > current.expiredAt) {
            writeState(state)
            this.mCurrentAuthState = state

            updateInstance()
        }

        return this.current
    }

    private fun readState(): CustomAuthState {
        mPrefsLock.lock()
        try {
            val currentState = mPrefs.getString(KEY_STATE, null)
                ?: return CustomAuthState()
            try {
                return CustomAuthState.fromJSON(currentState)
            } catch (ex: JSONException) {
                Log.w(TAG, "Failed to deserialize stored auth state - discarding")
                return CustomAuthState()
            }
        } finally {
            mPrefsLock.unlock()
        }
    }

    private fun writeState(state: CustomAuthState) {
        mPrefsLock.lock()
        try {
            val prefsEditor = mPrefs.edit()
            prefsEditor.putString(KEY_STATE, state.toJsonString())

            // commit writes synchronously and reports failure, which becomes an exception; the
            // finally block still releases the lock.
            if (!prefsEditor.commit()) {
                throw IllegalStateException("Failed to write state to shared prefs")
            }
        } finally {
            mPrefsLock.unlock()
        }
    }

    fun getJWT(): JWT? {
        val accessToken = current.accessToken

        return if (accessToken.isNotEmpty()) JWT(accessToken) else null
    }

    fun clearAuth() {
        mPrefsLock.lock()
        // apply writes in the background, unlike the synchronous commit in writeState.
        mPrefs.edit().remove(KEY_STATE).apply()

        this.updateInstance()

        mPrefsLock.unlock()
    }

    fun updateInstance() {
        val appContext = context.applicationContext
        // The new instance starts with no cached state, so its first read of current loads
        // whatever is in preferences at that moment.
        instance = AuthStateManager(appContext)
    }

    companion object {
        private val TAG = AuthStateManager::class.java.name

        private var instance: AuthStateManager? = null
        private const val STORE_NAME = "AuthState"
        private const val KEY_STATE = "state"

        fun getInstance(context: Context): AuthStateManager {
            if (instance == null) {
                instance = AuthStateManager(context.applicationContext)
            }

            return instance!!
        }
    }
}
