/*
 * Turns three VoIP library callbacks into analytics actions under the "call" event, each passed
 * through the platform-aware helper.
 */
package net.calmelor.intercom.voip

import net.calmelor.intercom.utils.trackPlatformAction
import net.calmelor.voiplib.init.VoipLogger

class VoipEvents : VoipLogger() {

    /**
     * The arguments are ignored; only the fact that the push was accepted is recorded.
     */
    override fun onPushAcceptedPM(isRecent: Boolean, time: Long, uuid: String?) {
        trackPlatformAction("call", "received call")
    }

    override fun onCallConnectedVS() {
        trackPlatformAction("call", "connected call")
    }

    override fun onBusyCallVS() {
        trackPlatformAction("call", "busy call")
    }
}
