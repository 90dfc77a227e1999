/*
 * Lists the actions that a call screen implements: showing, accepting, declining, busy, hanging
 * up, opening the door and attaching the incoming video SurfaceView.
 */
package net.calmelor.voiplib.models

import android.view.SurfaceView

interface VoipScreenContract {

    fun startCallView(isPhoneCallActive: Boolean)

    fun busyCall()

    /**
     * Callers may omit isNeedAcceptCall, in which case it is false. Overrides cannot declare a
     * different default.
     */
    fun openCallView(isNeedAcceptCall: Boolean = false)

    fun acceptCall()

    fun declineCall()

    fun hangUpCall()

    fun openDoor()

    fun setIncomingSurface(renderingView: SurfaceView)

}
