/*
 * Listens for the screen-off broadcast and passes it to the running VoipService; if none runs, or
 * any other action arrives, nothing happens.
 */
package net.calmelor.voiplib.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import net.calmelor.voiplib.service.VoipService

/**
 * Turning the screen off silences a ringing call.
 */
class VoipPowerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_SCREEN_OFF) {
            VoipService.instance()?.handleScreenAction()
        }
    }
}
