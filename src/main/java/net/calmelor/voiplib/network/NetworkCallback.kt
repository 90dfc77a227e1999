/*
 * Forwards connectivity changes to VoipManager: REGISTER when a network becomes available and
 * UNREGISTER when one is lost, each only when the matching Utils flag allows it.
 */
package net.calmelor.voiplib.network

import android.net.ConnectivityManager
import android.net.Network

import net.calmelor.voiplib.service.VoipManager
import net.calmelor.voiplib.utils.Utils

internal class NetworkCallback : ConnectivityManager.NetworkCallback() {

    // The first onAvailable after registering the callback is skipped
    private var firstIgnore = false

    override fun onAvailable(network: Network) {
        if (Utils.isNeedRegister && firstIgnore) {
            VoipManager.handleAction("REGISTER")
        }
        // The flag is set only after the check above, so the first call never registers.
        if (!firstIgnore) firstIgnore = true
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        if (Utils.isNeedUnregister) {
            VoipManager.handleAction("UNREGISTER")
        }
    }
}
