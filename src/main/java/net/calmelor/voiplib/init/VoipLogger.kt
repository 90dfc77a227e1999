/*
 * Implements every VoipLogsEvents callback with an empty body. A subclass overrides only the
 * events it wants to record, and all the others do nothing. Parameters of the methods that take
 * arguments, such as register status, push timing or incoming call identifiers, are discarded by
 * default.
 */
package net.calmelor.voiplib.init

/**
 * Declared abstract although it has no abstract member, so it can only be used through a subclass.
 */
abstract class VoipLogger : VoipLogsEvents {

    override fun onInitServiceVS() {
    }

    override fun onServiceDestroyVS() {
    }

    override fun onActionRegisterVS() {
    }

    override fun onActionUnregisterVS() {
    }

    override fun onActionUnregisterNoCallVS() {
    }

    /**
     * registerStatus is always non-null, while info may be null, so an override that logs info has
     * to handle its absence.
     */
    override fun logRegisterEndVS(registerStatus: String, info: String?) {
    }

    override fun logRegisterStartVs(connectionType: String?) {
    }

    override fun onScreenOffVS() {}

    override fun onActionServiceRestartVS() {}

    override fun onActionClearNotificationVS() {}

    /**
     * The push hook receives whether the push counts as recent, a Long time and a uuid that may be
     * null. The default ignores all three.
     */
    override fun onPushAcceptedPM(isRecent: Boolean, time: Long, uuid: String?) {}

    override fun onSendEventPM() {}

    override fun onNotRecentCallPM() {}

    override fun onSendNoRecentCallPM() {}

    override fun onAcceptCallVS() {}

    override fun onDeclineCallVS() {}

    override fun onCallInvitedLM() {}

    override fun onShowReminderNotificationsVS() {}

    /**
     * Both uuid and sipInvite are non-null here, while VoipCall exposes them as nullable. A caller
     * therefore resolves null before calling.
     */
    override fun onIncomingCallVS(uuid: String, sipInvite: String) {}

    override fun onStartRingingLM(dndIsEnable: Boolean) {}

    override fun onBusyCallVS() {}

    override fun onStreamRunningVS() {}

    override fun onStreamLoadingVS() {}

    override fun onRegistrationFailedLM() {}

    override fun onUnregisterAfterCallEndVS() {}

    override fun onFinishCallFragment() {}

    override fun onCallEndVS() {}

    override fun onActionCallEndVS() {}

    override fun onDenyCallFragment() {}

    override fun onActionCallBusyVS() {}

    override fun onOpenCallViewVS() {}

    override fun onCallConnectedVS() {}

    override fun onAcceptCallFragment() {}

    override fun onHangUpCallVS() {}

    override fun onOpenDoorVS() {}

    override fun onChangeVolumeModeVS() {}

}
