/*
 * While VoipManager reports a current or active call, the activity clears call notifications on
 * resume and asks for a reminder notification on pause, by passing action strings.
 */
package net.calmelor.voiplib.ui

import androidx.appcompat.app.AppCompatActivity

import net.calmelor.voiplib.service.VoipManager

open class VoipCallActivity : AppCompatActivity() {
    override fun onPause() {
        super.onPause()
        editNotification("SHOW_REMINDER_NOTIFICATION")
    }

    override fun onResume() {
        super.onResume()
        editNotification("CLEAR_NOTIFICATIONS")
    }

    private fun editNotification(action: String) {
        if (VoipManager.hasCurrentCall || VoipManager.hasActiveCall) VoipManager.handleAction(action)
    }
}
