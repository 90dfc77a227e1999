/*
 * Fetches a SIP account from the server only when VoipPreferences holds none. It converts the
 * first entry returned into VoipLib's SipAccount, stores it, calls storeHasBeward(true) and
 * registers. The caller's callback runs only after that succeeds, and it runs on an IO thread. For
 * non-guest users, device info is saved afterwards. Errors inside the coroutine go to its
 * exception handler, while the surrounding try only sees failures to launch.
 */
package net.calmelor.intercom.main

import android.util.Log

import java.net.HttpURLConnection

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import net.calmelor.intercom.MainApplication
import net.calmelor.intercom.api.TdApi
import net.calmelor.intercom.commoncode.models.TdApi.LegacySipAccount
import net.calmelor.intercom.utils.Utils
import net.calmelor.voiplib.VoipLib
import net.calmelor.voiplib.models.SipAccount
import net.calmelor.voiplib.preferences.VoipPreferences

class SipAccountTask {

    companion object {
        /**
         * The tag is taken from the SipAccount class name, not this class.
         */
        private val TAG = SipAccount::class.java.simpleName
    }

    fun requestSipAccount(onSuccess: () -> Unit) {
        if (VoipPreferences.sipAccount == null) {
            try {
                // Runs on the IO dispatcher, so onSuccess and the registration run off the main
                // thread; a failure there (no network, an incomplete account) is logged by the handler.
                CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, e -> Log.e(TAG, "requestSipAccount error", e) }) {

                    // execute() is a blocking call, which is acceptable here only because the
                    // coroutine runs on Dispatchers.IO.
                    val resp = TdApi.exec().getSipAccount().execute()

                    // isSuccessful accepts any 2xx code, but the extra check narrows this to 200.
                    // A 204, for example, is skipped.
                    if (resp.isSuccessful && resp.code() == HttpURLConnection.HTTP_OK) {
                        val response = resp.body()
                        // A null or empty body ends the task quietly, and onSuccess is not called.
                        if (!response.isNullOrEmpty()) {
                            // Only the first account is used; any others in the list are ignored.
                            val sipAccount = toLibSip(response[0])

                            VoipLib.setSipAccount(sipAccount)
                            VoipPreferences.storeHasBeward(true)
                            VoipLib.register()

                            // Invoked on the IO thread, so a callback that touches views must
                            // switch to the main thread itself.
                            onSuccess.invoke()

                            if (!MainApplication.instance.authUser.isGuest) {
                                Log.d(TAG, "Saving device info")
                                Utils.saveDeviceInfo()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // launch returns at once, so this catch only sees errors thrown while starting the
                // coroutine.
                Log.e(TAG, "requestSipAccount error", e)
            }
        }
    }

    /**
     * Copies the fields across in the order login, password, domain, port.
     */
    fun toLibSip(legacySip: LegacySipAccount): SipAccount {
        return SipAccount(legacySip.LOGIN, legacySip.PASSWORD, legacySip.DOMAIN, legacySip.PORT)
    }

}
