package net.calmelor.voiplib.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

import net.calmelor.voiplib.service.VoipManager
import net.calmelor.voiplib.utils.Utils

/**
 * Before Lollipop: registers again when a connection comes back and unregisters when it is lost,
 * as NetworkCallback does on later versions.
 */
class ConnectivityChangeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (manager.activeNetworkInfo?.isConnected == true) {
            if (Utils.isNeedRegister) VoipManager.handleAction("REGISTER")
        } else if (Utils.isNeedUnregister) {
            VoipManager.handleAction("UNREGISTER")
        }
    }
}
