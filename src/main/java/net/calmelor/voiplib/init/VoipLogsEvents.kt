/*
 * Declares one callback per logged event. These cover service start and stop, register and
 * unregister, push messages, incoming, accepted, declined and ended calls, ringing, stream state,
 * door opening and volume mode.
 */
package net.calmelor.voiplib.init

/**
 * None of the 36 methods has a default body, so an implementer must define all of them or extend
 * VoipLogger.
 */
interface VoipLogsEvents {

    fun onInitServiceVS()
    fun onServiceDestroyVS()
    fun onActionRegisterVS()
    fun onActionUnregisterVS()
    fun onActionUnregisterNoCallVS()
    /**
     * registerStatus is required, and info is optional.
     */
    fun logRegisterEndVS(registerStatus: String, info: String?)
    fun logRegisterStartVs(connectionType: String?)
    fun onScreenOffVS()
    fun onActionServiceRestartVS()
    fun onActionClearNotificationVS()
    fun onPushAcceptedPM(isRecent: Boolean, time: Long, uuid: String?)
    fun onSendEventPM()
    fun onNotRecentCallPM()
    fun onSendNoRecentCallPM()
    fun onAcceptCallVS()
    fun onDeclineCallVS()
    fun onCallInvitedLM()
    fun onShowReminderNotificationsVS()
    fun onIncomingCallVS(uuid: String, sipInvite: String)
    fun onStartRingingLM(dndIsEnable: Boolean)
    fun onBusyCallVS()
    fun onStreamRunningVS()
    fun onStreamLoadingVS()
    fun onRegistrationFailedLM()
    fun onUnregisterAfterCallEndVS()
    fun onFinishCallFragment()
    fun onCallEndVS()
    fun onActionCallEndVS()
    fun onDenyCallFragment()
    fun onActionCallBusyVS()
    fun onOpenCallViewVS()
    fun onCallConnectedVS()
    fun onAcceptCallFragment()
    fun onHangUpCallVS()
    fun onOpenDoorVS()
    fun onChangeVolumeModeVS()

}
