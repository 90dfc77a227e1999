package net.calmelor.voiplib.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import net.calmelor.voiplib.service.VoipManager

/**
 * Receives the call notifications' actions (answer, decline, end) and hands them on to VoipService.
 */
class VoipActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        VoipManager.sendAction(intent)
    }
}
