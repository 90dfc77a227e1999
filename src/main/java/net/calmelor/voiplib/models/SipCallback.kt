/*
 * Receives stream and call events, four of them with a VoipCall, plus registration progress,
 * success, failure with optional info, and clearing.
 */
package net.calmelor.voiplib.models

interface SipCallback {

    fun streamLoading(isLoading: Boolean)

    fun streamRunning(vc: VoipCall)

    fun incomingCall(vc: VoipCall, isPhoneCallActive: Boolean)

    fun outgoingInit(vc: VoipCall)

    fun callConnected(vc: VoipCall)

    fun callEnd()

    fun callReleased()

    fun callError()

    fun registrationProgress()

    fun registrationOk()

    fun registrationFailed(info: String?)

    fun registrationCleared()

}
