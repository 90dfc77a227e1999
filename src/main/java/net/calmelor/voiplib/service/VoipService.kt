/*
 * Runs the SIP calling engine as an Android service: it starts and stops the Linphone manager,
 * registers SIP accounts, and turns call events into UI updates and notifications. Start commands
 * and handleAction calls run on a Default-dispatcher coroutine scope. They register, unregister or
 * act on the current call. Linphone callbacks come back through the SipCallback methods. Those
 * methods update the shared currentCall and mHasAnswer fields, send local broadcasts and pick a
 * notification. Whether the service stays in the foreground after unregistering, or stops itself,
 * depends on isBackgroundServiceEnabled in each of these paths.
 */
package net.calmelor.voiplib.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.view.SurfaceView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import net.calmelor.voiplib.VoipLib
import net.calmelor.voiplib.VoipPhotoLoader
import net.calmelor.voiplib.linphone.LinphoneMiniManager
import net.calmelor.voiplib.models.SipAccount
import net.calmelor.voiplib.models.SipCallback
import net.calmelor.voiplib.models.VoipCall
import net.calmelor.voiplib.models.VoipScreenContract
import net.calmelor.voiplib.notifications.VoipNotification
import net.calmelor.voiplib.preferences.VoipPreferences.isBackgroundServiceEnabled
import net.calmelor.voiplib.receivers.VoipPowerReceiver
import net.calmelor.voiplib.utils.ConnectivityUtils
import net.calmelor.voiplib.utils.empty

import org.linphone.core.Call

import timber.log.Timber

internal class VoipService : Service(), VoipScreenContract, SipCallback {

    // override callback, on VoipScreenContract
    override fun acceptCall() {
        Timber.tag(TAG).d("acceptCall")
        // A null manager also returns here, because null?.currentCall is null, so nothing is
        // logged when there is no call to accept.
        if (linphoneManager?.currentCall == null) return
        linphoneManager?.acceptIncomingCall()
        VoipLib.logger.onAcceptCallVS()
    }

    override fun declineCall() {
        Timber.tag(TAG).d("declineCall")
        if (linphoneManager?.currentCall == null) return
        linphoneManager?.declineCall()
        VoipLib.logger.onDeclineCallVS()
    }

    override fun busyCall() {
        Timber.tag(TAG).d("busyCall")
        if (linphoneManager?.currentCall == null) return
        linphoneManager?.busyCall()
        VoipLib.logger.onBusyCallVS()
    }

    override fun hangUpCall() {
        Timber.tag(TAG).d("hangUpCall")
        if (linphoneManager?.currentCall == null) return
        linphoneManager?.hangupCall()
        VoipLib.logger.onHangUpCallVS()
    }

    override fun openDoor() {
        // Unlike the other call actions, this one has no call guard: the logger records the action
        // even when no manager exists and no DTMF is sent.
        Timber.tag(TAG).d("openDoor")
        linphoneManager?.openDtmf()
        VoipLib.logger.onOpenDoorVS()
    }

    override fun startCallView(isPhoneCallActive: Boolean) {
        Timber.tag(TAG).d("startCallView")
        // On SDK levels above P (29 and up), a notification is always shown and the activity is
        // never started directly, whatever isPhoneCallActive says.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            showNewIncomingCall()
            return
        }

        // On older levels, a GSM call already in progress gets a reminder notification instead of
        // being covered by the call screen.
        if (isPhoneCallActive) {
            showReminderNotification()
        } else {
            openCallView()
        }
    }

    override fun openCallView(isNeedAcceptCall: Boolean) {
        Timber.tag(TAG).d("openCallView")
        VoipLib.logger.onOpenCallViewVS()
        mVoipNotification?.clear()
        // The boolean extra tells the call activity whether it was opened to accept the call from
        // the notification.
        val intent = Intent(this, VoipLib.appSettings.callActivity).apply {
            action = Intent.ACTION_VIEW
            putExtra("accept_from_notification", isNeedAcceptCall)
            // NEW_TASK is required when a Service context starts an activity. CLEAR_TOP with
            // SINGLE_TOP reuses an existing call activity instead of stacking a second one.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }

    override fun setIncomingSurface(renderingView: SurfaceView) {
        Timber.tag(TAG).d("setIncomingSurface")
        // The window is handed to the manager on a background coroutine, not on the caller's
        // thread.
        scope.launch {
            linphoneManager?.setAndroidVideoWindow(renderingView)
        }
    }
    // end override callback, on VoipScreenContract

    // call on Linphone status change
    override fun incomingCall(vc: VoipCall, isPhoneCallActive: Boolean) {
        // The call is marked unanswered, so if callEnd arrives without a callConnected in between,
        // a missed-call notification is shown.
        setIncomingCallParams(vc, false)
        VoipManager.cancelAwaitingCallTimer()
        // A missing UUID or SIP invite is logged as the no_data placeholder.
        VoipLib.logger.onIncomingCallVS(vc.getUUID() ?: EMPTY_CALL_DATA, vc.sipInvite ?: EMPTY_CALL_DATA)
        startCallView(isPhoneCallActive)
        // This must follow setIncomingCallParams, because loadCallerPhoto reads the image URI from
        // currentCall.
        loadCallerPhoto()
    }

    override fun outgoingInit(vc: VoipCall) {
        mVoipNotification?.callerAddress = String.empty()
        mHasAnswer = false
        // Outgoing calls use NOTIFY_ID, while the registration and background notifications use
        // SERVICE_NOTIFY_ID.
        startForeground(VoipNotification.NOTIFY_ID, mVoipNotification?.getOutgoingNotification())
    }

    override fun callConnected(vc: VoipCall) {
        VoipLib.logger.onCallConnectedVS()
        // The default hasAnswer=true marks the call as answered, which is why callEnd later shows
        // a finished-call notification.
        setIncomingCallParams(vc)
        broadcastAction("STATE_CONNECTED")
    }

    override fun callEnd() {
        // currentCall is cleared before the broadcast, so the disconnect intent carries no call
        // extra.
        currentCall = null
        // Resetting the snapshot lets loadCallerPhoto fetch a photo again for the next call.
        voipPhotoLoader.firstSnapshot = null
        broadcastAction("STATE_CALL_DISCONNECTED")

        mVoipNotification?.apply {
            clear()
            if (mHasAnswer) showFinishedCall() else showMissedCall()
        }
        // The SIP account is dropped after each call only when background mode is off and the app
        // settings ask for it.
        if (!isBackgroundServiceEnabled && VoipLib.appSettings.hasUnregisterAfterCall) {
            unregisterAfterCallEnd()
        }
        VoipLib.logger.onCallEndVS()
    }

    /**
     * Normal release and call errors share the same cleanup and both broadcast
     * STATE_CALL_RELEASED.
     */
    override fun callReleased() {
        onCallReleased()
    }

    override fun callError() {
        onCallReleased()
    }

    override fun registrationProgress() {
        logRegisterStart()
    }

    override fun registrationOk() {
        onRegistrationStatusChanged(STATE_REGISTRATION_SUCCESS)
    }

    override fun registrationFailed(info: String?) {
        onRegistrationStatusChanged(STATE_REGISTRATION_ERROR, info)
    }

    override fun registrationCleared() {
        onRegistrationStatusChanged(STATE_REGISTRATION_CLEARED)
    }

    override fun streamRunning(vc: VoipCall) {
        setIncomingCallParams(vc)
        VoipLib.logger.onStreamRunningVS()
    }

    /**
     * isLoading=true maps to STATE_STREAM_NOT_READY. Only the ready case is logged.
     */
    override fun streamLoading(isLoading: Boolean) {
        val state = if (isLoading) "STATE_STREAM_NOT_READY"
                    else {
                        VoipLib.logger.onStreamLoadingVS()
                        "STATE_STREAM_READY" }
        broadcastAction(state)
    }
    // end call on Linphone status change

    var currentCall: VoipCall? = null
        private set

    /**
     * The address only overwrites the notification's callerAddress when it is non-null, so
     * otherwise the previous value is kept.
     */
    private fun setIncomingCallParams(vc: VoipCall, hasAnswer: Boolean = true) {
        currentCall = vc
        mHasAnswer = hasAnswer
        vc.address?.let { mVoipNotification?.callerAddress = it }
    }

    private lateinit var context: Context
    private lateinit var voipPhotoLoader: VoipPhotoLoader
    /**
     * Registered for SCREEN_OFF in initVoipService and unregistered in onDestroy.
     */
    private val mPowerReceiver = VoipPowerReceiver()

    override fun onCreate() {
        super.onCreate()
        context = this
        voipPhotoLoader = VoipPhotoLoader(context)
        initVoipService()
    }

    /**
     * The service cannot be bound. Other code reaches it through start intents or instance().
     */
    override fun onBind(intent: Intent): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // instance() returns this service only after the first start command and until onDestroy.
        sharedInstance = this
        // A start without an action, such as a system restart with a null intent, only re-checks
        // for live calls.
        if (intent?.action == null) {
            Timber.tag(TAG).d("onStartCommand action empty")
            checkActiveCalls()
            return super.onStartCommand(intent, flags, startId)
        }
        Timber.tag(TAG).d("onStartCommand ${intent.action}")

        // A push-triggered start with background mode off is promoted with the register
        // notification. In background mode, the foreground notification from initVoipService
        // already covers it.
        if (intent.isPushStart && !isBackgroundServiceEnabled) {
            startForeground(VoipNotification.SERVICE_NOTIFY_ID, mVoipNotification?.getRegisterNotification())
        }
        // The action runs asynchronously after this method has returned. Unknown actions are
        // ignored.
        scope.launch {
            when (intent.action) {
                "TEST_REGISTER" -> onActionRegister(intent, true)
                "CLEAR_NOTIFICATIONS" -> onActionClearNotification()
                "UNREGISTER_NO_CALL" -> onActionUnregisterNoCall()
                "REGISTER" -> onActionRegister(intent)
                "UNREGISTER" -> onActionUnregister()
                "ACTION_SERVICE_RESTART" -> onActionServiceRestart(intent)
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        Timber.tag(TAG).d("Voip service destroying...")
        sharedInstance = null
        // Unregistering runs before the scope is cancelled, so the REGISTRATION_CLEARED broadcast
        // still goes out.
        unregister()
        unregisterReceiver(mPowerReceiver)
        clearNotification()
        VoipLib.logger.onServiceDestroyVS()
        // This blocks the main thread until every launched coroutine has finished cancelling.
        runBlocking { voipJob.cancelAndJoin() }
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        // When the app is removed from recents, registration is kept only in background mode.
        if (!isBackgroundServiceEnabled) {
            unregister()
            clearNotification()
        }
        super.onTaskRemoved(rootIntent)
    }

    private fun initVoipService() {
        Timber.tag(TAG).d("Voip service creating...")
        mVoipNotification = VoipNotification(this)
        // This does nothing unless background mode is on.
        startForegroundNotification()

        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        registerReceiver(mPowerReceiver, filter)
        VoipLib.logger.onInitServiceVS()
    }

    private fun onRegistrationStatusChanged(registrationStatus: String, info: String? = null) {
        logRegisterEnd(registrationStatus, info)
        broadcastAction(registrationStatus)
        // A test registration is torn down after its first success or error. CLEARED is excluded
        // so the unregister it triggers does not loop back here.
        if (isTestRegister && registrationStatus != STATE_REGISTRATION_CLEARED) {
            onActionUnregister()
            isTestRegister = false
        }
    }

    private fun logRegisterStart() = VoipLib.logger.logRegisterStartVs(ConnectivityUtils(context).connectionType())

    private fun logRegisterEnd(registrationStatus: String, info: String?) {
        when (registrationStatus) {
            // Cleared states are broadcast but not logged as a registration end.
            STATE_REGISTRATION_CLEARED -> return
            else -> VoipLib.logger.logRegisterEndVS(registrationStatus, info)
        }
    }

    private fun onCallReleased() {
        currentCall = null
        clearNotification()
        broadcastAction("STATE_CALL_RELEASED")
    }

    private fun loadCallerPhoto() {
        // The photo is loaded only for a non-empty URI and only while no snapshot has been stored
        // for this call.
        currentCall?.imageUri?.let { imgUri ->
            voipPhotoLoader.run { if (imgUri.isEmpty() || firstSnapshot != null) null else imgUri }
                ?.let { imUri ->
                    voipPhotoLoader.loadFirstSnapshot(imUri)
                }
        }
    }

    private fun onActionRegister(intent: Intent, testRegister: Boolean = false) {
        if (!testRegister) {
            startForegroundNotification()
            VoipLib.logger.onActionRegisterVS()
        }
        // Registration requests arriving during a call are dropped, a test one before it is marked.
        if (hasCurrentCall()) return
        if (testRegister) isTestRegister = true

        Timber.tag(TAG).d("onActionRegister ")
        register(intent.getSerializableExtra("WITH_SIP_ACCOUNT") as SipAccount, intent.extras?.getString("WITH_UUID"))
    }

    /**
     * In background mode the service keeps running after the account is removed.
     */
    private fun onActionUnregister() {
        unregister()
        mVoipNotification?.clear()
        if (!isBackgroundServiceEnabled) {
            stopService()
        }
        VoipLib.logger.onActionUnregisterVS()
    }

    /**
     * Unlike onActionUnregister, this stops the service even in background mode.
     */
    private fun onActionUnregisterNoCall() {
        VoipLib.logger.onActionUnregisterNoCallVS()
        unregister()
        stopService()
    }

    private fun unregisterAfterCallEnd() {
        unregister()
        VoipLib.logger.onUnregisterAfterCallEndVS()
        stopService()
    }

    private fun onActionClearNotification() {
        if (!isBackgroundServiceEnabled) {
            stopForeground(true)
        }
        mVoipNotification?.clear()
        VoipLib.logger.onActionClearNotificationVS()
    }

    private fun onActionServiceRestart(intent: Intent) {
        if (!isBackgroundServiceEnabled) {
            stopForeground(true)
        } else {
            startForegroundNotification()
        }
        // A restart registers again with the given account but without a UUID.
        register(intent.getSerializableExtra("WITH_SIP_ACCOUNT") as SipAccount, null)

        VoipLib.logger.onActionServiceRestartVS()
    }

    private fun startForegroundNotification() {
        if (isBackgroundServiceEnabled) {
            startForeground(VoipNotification.SERVICE_NOTIFY_ID, mVoipNotification?.getForegroundNotification())
        }
    }

    fun showReminderNotification() {
        // An answered call takes priority over a ringing one. With no call, nothing is shown but
        // the action is still logged.
        when {
            hasActiveCall() -> showConnectedReminder()
            hasCurrentCall() -> showIncomingReminder()
        }
        VoipLib.logger.onShowReminderNotificationsVS()
    }

    /**
     * Set by onActionRegister for a test request and reset in onRegistrationStatusChanged after
     * the first non-cleared result.
     */
    private var isTestRegister: Boolean = false

    /**
     * Created lazily by setLinphoneMiniManager and set back to null by unregister.
     */
    private var linphoneManager: LinphoneMiniManager? = null

    private fun register(sipAccount: SipAccount, uuid: String?) {
        Timber.tag(TAG).d("register ")
        setLinphoneMiniManager()
        linphoneManager?.register(sipAccount = sipAccount, uuid = uuid)
    }

    private fun unregister() {
        // The whole teardown, including the CLEARED broadcast, runs only while a manager exists,
        // so a repeated call does nothing.
        linphoneManager?.let {
            it.unregister()
            linphoneManager?.destroy()
            linphoneManager = null
            broadcastAction(STATE_REGISTRATION_CLEARED)
        }
    }

    private fun setLinphoneMiniManager() {
        // The service adds itself as a callback only when it attaches a manager. It is not added
        // twice while the field is set, but a later call after unregister adds it again.
        if (linphoneManager == null) {
            linphoneManager = LinphoneMiniManager.getInstance(applicationContext)
            linphoneManager?.addCallback(this)
        }
    }

    fun changeVolumeMode(isChecked: Boolean) {
        linphoneManager?.enableSpeaker(isChecked)
        VoipLib.logger.onChangeVolumeModeVS()
    }

    private fun broadcastAction(param: String) {
        // Receivers get the state string and, if a call exists, the VoipCall. The local broadcast
        // stays inside the app process.
        Intent(BROADCAST_ACTION_STATE).apply {
           currentCall?.let { putExtra(EXTRA_PARAM_CALL, it) }
           putExtra(EXTRA_PARAM_STATE, param)
        }.let {
            LocalBroadcastManager.getInstance(this).sendBroadcast(it)
            Timber.tag(TAG).d("broadcastAction action= $param")
        }
    }

    fun handleAction(intent: Intent) {
        Timber.tag(TAG).d("handleAction ${intent.action}")
        scope.launch {
            // The manager is attached first so that actions also work after the service was
            // restarted without a REGISTER command.
            setLinphoneMiniManager()
            when (intent.action) {
                ACTION_ANSWER_CALL -> acceptCall()
                ACTION_STATUS_CALL -> onActionCallStatus()
                ACTION_DECLINE_CALL -> onActionCallDecline()
                ACTION_END_CALL -> onActionCallEnd()
                ACTION_OPEN_FROM_CALL -> openDoor()
                ACTION_BUSY_CALL -> onActionCallBusy()
                ACTION_ANSWER_CALL_FROM_NOTIFICATION -> onActionCallAnswer()
            }
        }
    }

    fun handleScreenAction() {
        onScreenOff()
    }

    private fun onActionCallEnd() {
        VoipLib.logger.onActionCallEndVS()
        // Marking the call as answered makes callEnd show a finished call, not a missed one, after
        // a user hang-up.
        mHasAnswer = true
        if (!isBackgroundServiceEnabled) {
            stopForeground(true)
        }
        mVoipNotification?.clear()
        hangUpCall()
    }

    private fun onActionCallDecline() {
        mHasAnswer = true
        if (!isBackgroundServiceEnabled) {
            stopForeground(true)
        }
        mVoipNotification?.clear()
        declineCall()
    }

    private fun onActionCallAnswer() {
        openCallView(true)
    }

    private fun onActionCallStatus() {
        // Any other state, including no manager or no call, is reported as STATE_CALL_RELEASED.
        val state = when(linphoneManager?.currentCall?.state) {
            Call.State.Connected, Call.State.StreamsRunning -> "STATE_CONNECTED"
            Call.State.IncomingReceived -> "STATE_INCOMING"
            Call.State.OutgoingInit -> "STATE_OUTGOING"
            Call.State.End, Call.State.Error -> "STATE_CALL_DISCONNECTED"
            else -> "STATE_CALL_RELEASED"
        }
        broadcastAction(state)
        // A connected state is followed by a second broadcast with the stream readiness, so a
        // newly opened screen gets both.
        if (state == "STATE_CONNECTED") {
            linphoneManager?.let { broadcastAction(if (it.isStreamLoading) "STATE_STREAM_NOT_READY" else "STATE_STREAM_READY") }
        }
        Timber.tag(TAG).d("sendState $state")
    }

    private fun onActionCallBusy() {
        // Busy on a call that was already answered is handled as a plain hang-up.
        if (hasActiveCall()) {
            onActionCallEnd()
            return
        }
        VoipLib.logger.onActionCallBusyVS()
        mHasAnswer = true
        busyCall()
        if (!isBackgroundServiceEnabled) {
            stopForeground(true)
        }
        mVoipNotification?.clear()
    }

    private fun onScreenOff() {
        // Muting applies to a ringing call as well as an answered one.
        if (hasCurrentCall()) {
            linphoneManager?.mute()
            VoipLib.logger.onScreenOffVS()
        }
    }

    private fun showConnectedReminder() = mVoipNotification!!.showConnectedReminder()

    private fun showIncomingReminder() = mVoipNotification!!.showIncomingReminder()

    private fun showNewIncomingCall() = mVoipNotification!!.showNewIncomingCall()

    fun hasCurrentCall(): Boolean = currentCall != null
    /**
     * Active means a call exists and mHasAnswer is true. Example: after incomingCall, this is
     * false until callConnected or streamRunning sets the flag.
     */
    fun hasActiveCall(): Boolean = hasCurrentCall() && hasAnswered()
    private var mHasAnswer = false
    private fun hasAnswered(): Boolean = mHasAnswer

    private var mVoipNotification: VoipNotification? = null

    /**
     * The flag defaults to false when the extra is absent.
     */
    private val Intent.isPushStart: Boolean get() = getBooleanExtra("IS_PUSH_START", false)

    fun clearNotification() {
        if (!isBackgroundServiceEnabled) {
            stopForeground(true)
        }
        mVoipNotification!!.clear()
    }

    fun clearRegisterNotification() {
        if (!isBackgroundServiceEnabled) {
            stopForeground(true)
        }
    }

    private fun checkActiveCalls() {
        // If Linphone is still running, the service reattaches and replays the call state so its
        // callbacks fire again. Otherwise it stops, unless background mode is on.
        if (LinphoneMiniManager.isActive()) {
            setLinphoneMiniManager()
            linphoneManager?.replayCurrentCallState()
        } else if (!isBackgroundServiceEnabled) {
            stopService()
        }
    }

    private fun stopService() {
        // Passing true also removes the foreground notification.
        stopForeground(true)
        stopSelf()
    }

    /**
     * Parent job of every coroutine this service launches. onDestroy cancels it and waits for it,
     * which ends all pending actions.
     */
    private val voipJob = Job()
    private val scope = CoroutineScope(Dispatchers.Default + voipJob)

    companion object {
        const val ACTION_ANSWER_CALL = "com.calmelor.voip.ANSWER_CALL"
        const val ACTION_DECLINE_CALL = "com.calmelor.voip.DECLINE_CALL"
        const val ACTION_BUSY_CALL = "com.calmelor.voip.BUSY_CALL"
        const val ACTION_STATUS_CALL = "com.calmelor.voip.STATUS_CALL"
        const val ACTION_ANSWER_CALL_FROM_NOTIFICATION = "com.calmelor.voip.ANSWER_CALL_FROM_NOTIFICATION"
        const val ACTION_OPEN_FROM_CALL = "com.calmelor.voip.OPEN_FROM_CALL"
        const val ACTION_END_CALL = "com.calmelor.voip.END_CALL"
        const val EXTRA_PARAM_CALL = "com.calmelor.voip.VoipService.CALL"
        const val EXTRA_PARAM_STATE = "com.calmelor.voip.VoipService.STATE"
        const val BROADCAST_ACTION_STATE = "com.calmelor.voip.VoipService"
        const val STATE_REGISTRATION_SUCCESS = "REGISTRATION_SUCCESS"
        const val STATE_REGISTRATION_ERROR = "REGISTRATION_ERROR"
        const val STATE_REGISTRATION_CLEARED = "REGISTRATION_CLEARED"

        // Set in onStartCommand and cleared in onDestroy.
        private var sharedInstance: VoipService? = null
        fun instance(): VoipService? {
            return sharedInstance
        }

        const val REGISTRATION_TIMEOUT = 3600

        // Logged in place of a missing call UUID or SIP invite.
        private const val EMPTY_CALL_DATA = "no_data"
        private val TAG = VoipService::class.java.simpleName
    }


}
