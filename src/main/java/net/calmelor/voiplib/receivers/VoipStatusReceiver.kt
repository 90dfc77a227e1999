/*
 * Receives broadcasts and passes on only those whose action equals BROADCAST_ACTION_STATE to a
 * single registered listener. Matching broadcasts are dropped while no listener is set. The
 * companion holds the action string, an extra key and the state values used with it.
 */
package net.calmelor.voiplib.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class VoipStatusReceiver : BroadcastReceiver() {

    /**
     * Holds at most one listener, and registering another replaces it.
     */
    private var receiveListener: OnReceiveListener? = null

    fun registerReceiveListener(receiveListener: OnReceiveListener) {
        this.receiveListener = receiveListener
    }

    fun unregisterReceiveListener() {
        receiveListener = null
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Intents with any other action are ignored.
        if (BROADCAST_ACTION_STATE == intent.action) {
            if (receiveListener != null) {
                receiveListener?.onReceive(intent)
            }

        }
    }

    interface OnReceiveListener {
        fun onReceive(intent: Intent)
    }

    companion object {
        const val EXTRA_PARAM_STATE = "com.calmelor.voip.VoipService.STATE"
        const val BROADCAST_ACTION_STATE = "com.calmelor.voip.VoipService"
        const val STATE_CALL_OUTGOING = "STATE_OUTGOING"
        const val STATE_CALL_CONNECTED = "STATE_CONNECTED"
        const val STATE_CALL_DISCONNECTED = "STATE_CALL_DISCONNECTED"
        const val STATE_CALL_RELEASED = "STATE_CALL_RELEASED"
        const val STATE_CALL_INCOMING = "STATE_INCOMING"
        const val STATE_STREAM_READY = "STATE_STREAM_READY"
        const val STATE_STREAM_NOT_READY = "STATE_STREAM_NOT_READY"
    }
}
