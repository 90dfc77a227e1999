/*
 * Wraps one Linphone Core for an Android app. The constructor copies ringtones and config files
 * into app storage, then builds and starts the core, and a timer calls iterate() every 20 ms under
 * this object's lock. register and unregister manage the single SIP account and proxy. The call
 * actions work on currentCall. The core reports back through the CoreListenerStub overrides,
 * mainly onRegistrationStateChanged and onCallStateChanged. These update currentCall and
 * ringingCall, switch the AudioManager mode, audio focus, speaker and vibration, and forward
 * events to the one SipCallback given to addCallback. After destroy the core and audio references
 * are null, so later calls no longer reach them.
 */
package net.calmelor.voiplib.linphone

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.telephony.TelephonyManager
import android.view.SurfaceView

import java.io.File
import java.util.Timer
import java.util.TimerTask

import net.calmelor.voiplib.R
import net.calmelor.voiplib.VoipLib
import net.calmelor.voiplib.models.SipAccount
import net.calmelor.voiplib.models.SipCallback
import net.calmelor.voiplib.models.VoipCall
import net.calmelor.voiplib.preferences.VoipPreferences
import net.calmelor.voiplib.service.VoipService
import net.calmelor.voiplib.utils.Utils

import org.linphone.core.AVPFMode
import org.linphone.core.AuthInfo
import org.linphone.core.AuthMethod
import org.linphone.core.Call
import org.linphone.core.CallLog
import org.linphone.core.CallStats
import org.linphone.core.ChatMessage
import org.linphone.core.ChatRoom
import org.linphone.core.ConfiguringState
import org.linphone.core.Content
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.EcCalibratorStatus
import org.linphone.core.Event
import org.linphone.core.Factory
import org.linphone.core.Friend
import org.linphone.core.FriendList
import org.linphone.core.GlobalState
import org.linphone.core.InfoMessage
import org.linphone.core.PresenceModel
import org.linphone.core.ProxyConfig
import org.linphone.core.PublishState
import org.linphone.core.Reason
import org.linphone.core.RegistrationState
import org.linphone.core.StreamType
import org.linphone.core.SubscriptionState
import org.linphone.core.VersionUpdateCheckResult
import org.linphone.core.tools.H264Helper
import org.linphone.mediastream.video.AndroidVideoWindowImpl
import org.linphone.mediastream.video.capture.hwconf.Hacks

import timber.log.Timber

/**
 * Linphone core manager wrapper: SIP registration, calls, audio routing and ringing.
 */
class LinphoneMiniManager(private val context: Context) :
    AndroidVideoWindowImpl.VideoWindowListener, CoreListenerStub() {
    /**
     * Nullable because destroy clears it; every use goes through a safe call.
     */
    private var audioManager: AudioManager? = null
    /**
     * Built only on Android O and later, by setAudioFocusRequest, and kept so abandonAudioFocus
     * can release the same request object.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    private var vibrator: Vibrator? = null

    /**
     * True while this manager holds focus. requestAudioFocus and abandonAudioFocus both check it,
     * so a repeated request is skipped and focus that is not held is never abandoned.
     */
    private var mAudioFocused = false

    /**
     * The call that the accept, decline, hangup and DTMF actions work on; null after destroy.
     */
    var currentCall: Call? = null
        private set
    /**
     * The call that started ringing in onCallStateIncoming. A later state of this call that is not
     * an incoming state stops the ringing.
     */
    private var ringingCall: Call? = null
    private var isRinging = false

    private var linphoneCore: Core? = null
    private var videoWindow: AndroidVideoWindowImpl? = null
    private var mCallback: SipCallback? = null

    /**
     * Owns the thread that calls iterate(); destroy cancels it and sets it to null.
     */
    private var timer: Timer? = null

    /**
     * Starts true here and is set true again at every call end. The next video stream therefore
     * begins in the loading state until its bandwidth rises above MIN_BANDWIDTH_STREAM.
     */
    var isStreamLoading: Boolean = false
        private set

    init {
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        isStreamLoading = true

        try {
            val baseDirPath = context.filesDir.absolutePath
            // Create linphone core plugin
            val linphoneConfigFile = "$baseDirPath/.linphonerc"
            val linphoneFactoryConfigFile = "$baseDirPath/linphonerc"
            // Copied first, so the core reads the shipped config files on the first run too.
            copyAssetsFromPackage(baseDirPath)

            // createCore gets the writable user config and the factory config, both written by
            // copyAssetsFromPackage just above.
            linphoneCore = Factory.instance()
                .createCore(linphoneConfigFile, linphoneFactoryConfigFile, context)

            Factory.instance().setDebugMode(false, DEBUG_MODE_NAME)

            // A null core is thrown here, so the catch below logs it and instance stays unset.
            val myLinphoneCore =
                linphoneCore ?: throw NullPointerException("Linphone core in null while init")

            myLinphoneCore.start()
            // Register this manager as the core listener
            myLinphoneCore.addListener(this)

            myLinphoneCore.setMicGainDb(MIC_GAIN_DB)

            // Video is shown but never captured, so calls can receive video without sending any.
            myLinphoneCore.enableVideoDisplay(true)
            myLinphoneCore.videoDisplayFilter = RENDER_TYPE
            myLinphoneCore.enableVideoCapture(false)
            myLinphoneCore.setUserAgent(USER_AGENT, "4.3.3")

            // The policy is changed here but is handed back to the core only by the assignment two
            // steps below.
            val policy = myLinphoneCore.videoActivationPolicy
            policy.automaticallyInitiate = true
            policy.automaticallyAccept = true

            H264Helper.setH264Mode(H264Helper.MODE_AUTO, myLinphoneCore)

            myLinphoneCore.videoActivationPolicy = policy

            initLinphoneCoreValues(baseDirPath)
            startIterate()

            myLinphoneCore.setNetworkReachable(true)

            // Reached only when every step above succeeded. On any exception instance stays null,
            // so getInstance builds another manager on its next call.
            instance = this
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "Init core error")
        }
    }

    @Synchronized
    fun register(sipAccount: SipAccount, uuid: String?) {
        // Does nothing while VoIP is disabled in preferences or while a call is current, so the
        // account is never rebuilt during a call.
        if (!VoipPreferences.isVoipEnabled || currentCall != null) return

        val defaultProxyConfig = linphoneCore?.defaultProxyConfig
        // An already registered default proxy is reported as success without rebuilding anything.
        // A proxy in any other state, or no proxy at all, falls through to a full re-registration.
        if (defaultProxyConfig?.state == RegistrationState.Ok) {
            mCallback?.registrationOk()
            return
        }

        linphoneCore?.let {
            // Old credentials and proxies are removed first, so afterwards the core holds only the
            // account built below.
            it.clearAllAuthInfo()
            it.clearProxyConfig()

            val username = sipAccount.login
            val displayName: String? = username
            val password = sipAccount.password
            val domain = sipAccount.domainWithPort
            val identity = sipAccount.uri
            // A domainWithPort of host:port gives the server address "sip:host:port".
            val proxy = "sip:$domain"

            // The login is passed as both the first and second arguments. No HA1 or realm is
            // given, only the domain.
            val authInfo =
                Factory.instance().createAuthInfo(username, displayName, password, null, null, domain)

            val from = it.createAddress(identity)
            val proxyConfig = it.createProxyConfig()

            // All proxy settings are made between edit() and done(), and done() commits them
            // together.
            proxyConfig.edit()
            proxyConfig.expires = VoipService.REGISTRATION_TIMEOUT
            proxyConfig.setIdentityAddress(from)
            proxyConfig.setServerAddr(proxy)

            proxyConfig.route = null
            proxyConfig.setCustomHeader("Content-Length", "0")
            proxyConfig.setCustomHeader(HEADER_DEVICE, Utils.getDeviceId(context))
            // The call UUID header is added only when a uuid is given.
            uuid?.let { _uuid ->
                proxyConfig.setCustomHeader(HEADER_UUID, _uuid)
            }
            proxyConfig.setCustomHeader(HEADER_ALLOW, HEADER_ALLOW_VALUE)
            proxyConfig.setAvpfMode(AVPFMode.Disabled)
            proxyConfig.setAvpfRrInterval(0)
            proxyConfig.enableRegister(true)

            proxyConfig.done()

            // The transports are read here, changed, and written back only by the assignment at
            // the end, after the account is installed.
            val transports = it.transports
            transports.udpPort = -1
            it.setUserAgent(USER_AGENT, "4.3.3")
            it.addAuthInfo(authInfo)
            it.addProxyConfig(proxyConfig)
            it.setDefaultProxyConfig(proxyConfig)
            it.transports = transports
        }
    }

    @Synchronized
    fun destroy() {

        linphoneCore?.let {
            // Open calls are ended before the registration is dropped and the core stops.
            if (it.callsNb > 0) {
                it.terminateAllCalls()
            }

            // A zero expiry is committed with edit() and done() so that stop() below runs with the
            // registration already set to end.
            it.defaultProxyConfig?.apply {
                edit()
                expires = 0
                done()
            }

            it.removeListener(this)
            // Sends the pending un-REGISTER and frees the core before the iterate timer is cancelled.
            it.stop()

            try {
                timer?.let {
                    // Cancelling and then purging removes the iterate task from the timer's queue.
                    it.cancel()
                    it.purge()
                }
                videoWindow?.release()

                // Stops vibration and the core ring if an incoming call is still ringing.
                if (isRinging) {
                    stopRinging()
                }
                mCallback = null
                timer = null
                ringingCall = null
                currentCall = null
                videoWindow = null
                audioManager = null
                vibrator = null
                Utils.withOS(Build.VERSION_CODES.O) {
                    audioFocusRequest = null
                }
            } catch (e: RuntimeException) {
                Timber.tag(TAG).d(e, "Destroy core error")
            } finally {
                // Runs even if the cleanup above throws, but only when a core existed; with no
                // core, instance is left as it was.
                instance = null
            }
        }
        linphoneCore = null
    }

    /**
     * Unlike destroy, this keeps the core, the listener and the iterate timer alive. Calls are
     * ended, the default proxy stops registering with a zero expiry, and then proxies, credentials
     * and call history are cleared so the next register builds from scratch.
     */
    @Synchronized
    fun unregister() {
        linphoneCore?.let {
            if (it.callsNb > 0) {
                it.terminateAllCalls()
            }

            it.defaultProxyConfig?.apply {
                edit()
                enableRegister(false)
                expires = 0
                done()
            }

            it.clearProxyConfig()
            it.clearAllAuthInfo()
            it.clearCallLogs()
        }
    }

    //VideoWindow
    fun setAndroidVideoWindow(renderingView: SurfaceView) {
        // If creating the window throws, the existing window, if there is one, is updated and
        // handed to the core again.
        try {
            videoWindow = AndroidVideoWindowImpl(renderingView, null, this)
        } catch (e: java.lang.Exception) {
            Timber.tag(TAG).d("setAndroidVideoWindow has already been called for this instance")
            videoWindow?.apply {
                update()
                setVideoWindow(this)
            }
        }
    }

    override fun onVideoRenderingSurfaceReady(
        vw: AndroidVideoWindowImpl,
        surface: SurfaceView
    ) {
        // The core gets the window object once its rendering surface exists.
        setVideoWindow(vw)
    }

    override fun onVideoRenderingSurfaceDestroyed(vw: AndroidVideoWindowImpl?) {
        // The core's window id is cleared as soon as the rendering surface is gone.
        removeVideoWindow()
    }

    override fun onVideoPreviewSurfaceReady(
        vw: AndroidVideoWindowImpl?,
        surface: SurfaceView?
    ) {
        // nothing to do
    }

    override fun onVideoPreviewSurfaceDestroyed(vw: AndroidVideoWindowImpl?) {
        // nothing to do
    }

    /**
     * Takes Any because the core's setNativeVideoWindowId accepts the window object itself.
     */
    private fun setVideoWindow(o: Any) {
        linphoneCore?.setNativeVideoWindowId(o)
    }

    private fun removeVideoWindow() {
        linphoneCore?.setNativeVideoWindowId(null)
    }

    /**
     * Writes the sounds, both config files, the schema and the CA bundle into basePath. Each file
     * except the factory config goes through copyIfNotExist with a full path; the factory config
     * goes through copyFromPackage with only the bare name "linphonerc".
     */
    private fun copyAssetsFromPackage(basePath: String) {
        copyIfNotExist(context, R.raw.intercom_ringtone1_mono, "$basePath/incoming_rington.wav")
        copyIfNotExist(context, R.raw.ringback, "$basePath/ringback.wav")
        copyIfNotExist(context, R.raw.toy_mono, "$basePath/toy_mono.wav")
        copyIfNotExist(context, R.raw.linphonerc_default, "$basePath/.linphonerc")
        copyFromPackage(context, R.raw.linphonerc_factory, File("$basePath/linphonerc").name)
        copyIfNotExist(context, R.raw.lpconfig, "$basePath/lpconfig.xsd")
        copyIfNotExist(context, R.raw.rootca, "$basePath/rootca.pem")
    }

    /**
     * Points the core at files copied by copyAssetsFromPackage, so that copy must run first. The
     * chat database lives in the same directory.
     */
    private fun initLinphoneCoreValues(basePath: String) {
        linphoneCore?.let {
            it.setRing( "$basePath/incoming_rington.wav")
            it.setRootCa("$basePath/rootca.pem")
            it.setPlayFile( "$basePath/toy_mono.wav")
            it.setChatDatabasePath("$basePath/linphone-history.db")
            it.enableAdaptiveRateControl(true)
        }
    }

    /**
     * Runs iterate() right away and then every TIMER_PERIOD ms, which for 20 ms is about 50 times
     * a second, on the timer's own thread. The core listener callbacks are delivered from inside
     * iterate(), so they arrive on this thread while the lock is held.
     */
    private fun startIterate() {
        val task: TimerTask = object : TimerTask() {
            override fun run() {
                try {
                    // Under this manager's lock, so core events never run alongside register, the
                    // call actions or destroy on another thread.
                    synchronized(this@LinphoneMiniManager) { linphoneCore?.iterate() }
                } catch (e: NullPointerException) {
                    Timber.tag(TAG).e(e, "Iterate core error")
                }
            }
        }
        timer = Timer(TIMER_NAME)
        timer?.schedule(task, 0, TIMER_PERIOD)
    }

    /**
     * Replaces any earlier callback; passing null stops all event forwarding.
     */
    fun addCallback(callback: SipCallback?) {
        mCallback = callback
    }

    /*---------------------------Audio manager------------------------------------------------------------------------------------------------------------------*/
    private fun routeAudioToSpeaker() {
        routeAudioToSpeakerHelper(true)
    }

    private fun routeAudioToReceiver() {
        routeAudioToSpeakerHelper(false)
    }

    /**
     * Both routes come down to the speakerphone flag: true for the speaker, false for the
     * earpiece.
     */
    private fun routeAudioToSpeakerHelper(speakerOn: Boolean) {
        Timber.tag(TAG)
            .d("Routing audio to ${if (speakerOn) "speaker" else "earpiece"} disabling bluetooth audio route")
        enableSpeaker(speakerOn)
    }

    fun enableSpeaker(enable: Boolean) {
        audioManager?.isSpeakerphoneOn = enable
    }

    /**
     * Requests AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE on every API level. On O and later it uses a
     * new AudioFocusRequest for the given stream; before O it uses the stream-type call.
     */
    private fun requestAudioFocus(stream: Int) {
        if (mAudioFocused) {
            return
        }

        val res = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setAudioFocusRequest(stream)
            audioFocusRequest?.let {
                audioManager?.requestAudioFocus(it)
            }
        } else {
            @Suppress("DEPRECATION")
            audioManager?.requestAudioFocus(
                null,
                stream,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
            )
        }

        // A null result, which comes from a missing AudioManager or request, counts as denied and
        // leaves mAudioFocused false.
        val result = (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)

        Timber.tag(TAG).d("Audio focus requested: ${if (result) "Granted" else "Denied"}")
        mAudioFocused = result
    }

    private fun abandonAudioFocus() {
        if (!mAudioFocused) {
            return
        }

        val res = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let {
                audioManager?.abandonAudioFocusRequest(it)
            }
        } else {
            @Suppress("DEPRECATION")
            audioManager?.abandonAudioFocus(null)
        }

        Timber.d("Audio focus released a bit later: ${if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) "Granted" else "Denied"}")
        // The flag is cleared whatever the abandon result was, so the next requestAudioFocus
        // always asks the system again.
        mAudioFocused = false
    }

    /**
     * The legacy stream type turns STREAM_RING or STREAM_VOICE_CALL into the attributes the focus
     * request carries.
     */
    private fun setAudioFocusRequest(stream: Int) {
        val audioAttributes = AudioAttributes.Builder()
            .setLegacyStreamType(stream)
            .build()

        audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setAudioAttributes(audioAttributes)
            .build()
    }

    /*---------------------------Ringing------------------------------------------------------------------------------------------------------------*/

    @Synchronized
    private fun startRinging() {
        // There are three cases. With Do Not Disturb on, the core ring is stopped and nothing
        // vibrates. During a cellular call (MODE_IN_CALL), the ring is stopped and
        // PATTERN_ACTIVE_CALL plays once. Otherwise the mode becomes MODE_RINGTONE and
        // PATTERN_DEFAULT repeats. isRinging is set in all three cases, so stopRinging still runs
        // later.
        val dndOn = Utils.isDndEnabled(context)
        VoipLib.logger.onStartRingingLM(dndOn)
        isRinging = true
        if (dndOn) {
            linphoneCore?.stopRinging()
        } else {
            if (isPhoneCallActive()) {
                linphoneCore?.stopRinging()
                vibrate(PATTERN_ACTIVE_CALL)
            } else {
                audioManager?.mode = AudioManager.MODE_RINGTONE

                vibrate(PATTERN_DEFAULT, 1)

            }
        }
    }

    /**
     * pattern alternates off and on durations in ms, starting with the initial delay. repeat is
     * the index to loop from, and -1 plays the pattern once. Example: PATTERN_DEFAULT with repeat
     * 1 waits 0 ms, then loops 1000 ms on and 1000 ms off until vibrator.cancel().
     */
    private fun vibrate(pattern: LongArray, repeat: Int = -1) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createWaveform(pattern, repeat))
        } else {
            @Suppress("Deprecation")
            vibrator?.vibrate(pattern, repeat)
        }
    }

    @Synchronized
    private fun stopRinging() {
        isRinging = false
        vibrator?.cancel()
        // MODE_NORMAL is restored only on devices that need the Galaxy S hack, and only when no
        // cellular call holds the audio mode.
        if (Hacks.needGalaxySAudioHack() && !isPhoneCallActive()) {
            audioManager?.mode = AudioManager.MODE_NORMAL
        }
        linphoneCore?.stopRinging()
    }

    /*---------------------------Call Manager------------------------------------------------------------------------------------------------------------*/

    private fun setAudioManagerInCallMode() {
        // Skipped when the device is already in communication mode or a cellular call is active.
        // The mode and echo setting are therefore applied once per call, and a cellular call's
        // mode is left alone.
        if (audioManager?.mode == AudioManager.MODE_IN_COMMUNICATION || isPhoneCallActive()) {
            Timber.tag(TAG).d("[AudioManager] already in MODE_IN_COMMUNICATION, skipping...")
            return
        }

        Timber.tag(TAG).d("[AudioManager] Mode: MODE_IN_COMMUNICATION")
        audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
        // Software echo cancellation is turned off where the device has its own canceller and
        // turned on otherwise.
        if (Hacks.hasBuiltInEchoCanceller()) {
            linphoneCore?.enableEchoCancellation(false)
        } else {
            linphoneCore?.enableEchoCancellation(true)
        }
    }

    /**
     * Moves the voice-call stream one step and shows the volume UI. A negative i lowers it; zero
     * or a positive i raises it, so adjustVolume(0) raises by one step.
     */
    private fun adjustVolume(i: Int = 0) {
        audioManager?.adjustStreamVolume(
            AudioManager.STREAM_VOICE_CALL,
            if (i < 0) AudioManager.ADJUST_LOWER else AudioManager.ADJUST_RAISE,
            AudioManager.FLAG_SHOW_UI
        )
    }

    /**
     * The call actions share the lock with the iterate timer and do nothing when currentCall is
     * null.
     */
    @Synchronized
    fun acceptIncomingCall() = currentCall?.accept()

    @Synchronized
    fun busyCall() {
        // Busy and Declined differ only in the reason sent to the caller.
        currentCall?.decline(Reason.Busy)
    }

    @Synchronized
    fun declineCall() = currentCall?.decline(Reason.Declined)

    @Synchronized
    fun hangupCall() = currentCall?.terminate()

    @Synchronized
    fun openDtmf() = currentCall?.sendDtmfs("1")

    /**
     * Silences an incoming call locally without answering or rejecting it, by stopping the core
     * ring, the vibration and the isRinging flag.
     */
    @Synchronized
    fun mute() {
        linphoneCore?.stopRinging()
        stopRinging()
    }

    /**
     * MODE_IN_CALL is taken to mean a cellular call. This class itself only ever sets
     * MODE_RINGTONE, MODE_IN_COMMUNICATION and MODE_NORMAL.
     */
    private fun isPhoneCallActive(): Boolean {
        return audioManager?.mode == AudioManager.MODE_IN_CALL
    }

    /*---------------------------Core listener------------------------------------------------------------------------------------------------------------*/

    override fun onRegistrationStateChanged(
        lc: Core?,
        proxyConfig: ProxyConfig?,
        cstate: RegistrationState?,
        message: String?
    ) {
        Timber.tag(TAG).d("onRegistrationStateChanged ${cstate} s=${message}")
        // Cleared and None are both reported as registrationCleared; a null state does nothing.
        when (cstate) {
            RegistrationState.Cleared,
            RegistrationState.None -> {
                mCallback?.registrationCleared()
            }
            RegistrationState.Progress -> {
                mCallback?.registrationProgress()
            }
            RegistrationState.Failed -> {
                handleRegistrationFail(message, proxyConfig?.error)
            }
            RegistrationState.Ok -> {
                mCallback?.registrationOk()
            }
            else -> {
            }
        }
    }

    private fun handleRegistrationFail(errorMessage: String?, error: Reason?) {
        // Only Forbidden and Unauthorized also go to the library logger. The callback gets every
        // failure, together with the core's message.
        if (error == Reason.Forbidden || error == Reason.Unauthorized) {
            VoipLib.logger.onRegistrationFailedLM()
        }
        mCallback?.registrationFailed(errorMessage)
    }

    override fun onCallStateChanged(
        lc: Core?,
        call: Call,
        cstate: Call.State?,
        message: String?
    ) {
        Timber.tag(TAG).d("onCallStateChanged ${cstate} s=${message}")
        if (cstate == Call.State.IncomingReceived) {
            VoipLib.logger.onCallInvitedLM()
        }
        // currentCall is only picked up in these three states. onCallEnd replaces it on End or
        // Error, not on Released.
        if (cstate == Call.State.Connected ||
            cstate == Call.State.IncomingReceived ||
            cstate == Call.State.OutgoingInit
        ) {
            currentCall = call
        }

        // Incoming states go to onCallStateIncoming. Any other state of ringingCall while ringing
        // stops the ringing.
        if (cstate == Call.State.IncomingReceived || cstate == Call.State.IncomingEarlyMedia) {
            onCallStateIncoming(call)
        } else if (call == ringingCall && isRinging) {
            //previous state was ringing, so stop ringing
            stopRinging()
        }

        // Example of an answered incoming call: IncomingReceived rings and makes the call current.
        // Connected stops the ring and routes audio to the speaker. StreamsRunning ensures
        // communication mode and reports streamRunning. End runs onCallEnd and callEnd, and
        // Released reports callReleased.
        when (cstate) {
            Call.State.Connected -> {
                onCallConnected(call)
            }
            Call.State.End,
            Call.State.Error -> {
                onCallEnd(call)
            }
            Call.State.UpdatedByRemote -> {
                onUpdateByRemote(call)
            }
            Call.State.OutgoingInit -> {
                onOutgoingInit()
            }
            Call.State.StreamsRunning -> {
                onStreamRunning()
            }
            else -> {
            }
        }

        // This second when only forwards to the callback, after the audio handling in the first.
        // Connected is reported inside onCallConnected and incoming calls inside
        // onCallStateIncoming.
        when (cstate) {
            Call.State.StreamsRunning -> {
                mCallback?.streamRunning(VoipCall.from(call))
            }
            Call.State.OutgoingInit -> {
                mCallback?.outgoingInit(VoipCall.from(call))
            }
            Call.State.Released -> {
                mCallback?.callReleased()
            }
            Call.State.Error -> {
                mCallback?.callError()
            }
            Call.State.End -> {
                mCallback?.callEnd()
            }
            else -> {
            }
        }
    }

    private fun onCallStateIncoming(call: Call) {
        // The callback hears of every incoming call. Focus and ringing start only when it is the
        // core's only call, so a second call arriving during a call does not ring.
        mCallback?.incomingCall(VoipCall.from(call), isPhoneCallActive())
        if (linphoneCore?.callsNb ?: 0 == 1) {
            requestAudioFocus(AudioManager.STREAM_RING)
            ringingCall = call
            startRinging()
        }
    }

    private fun onCallConnected(call: Call) {
        mCallback?.callConnected(VoipCall.from(call))
        // In-call mode and voice focus are set here only for a single incoming call. Outgoing
        // calls already got them in onOutgoingInit.
        if (linphoneCore?.callsNb ?: 0 == 1 && call.dir == Call.Dir.Incoming) {
            setAudioManagerInCallMode()
            requestAudioFocus(AudioManager.STREAM_VOICE_CALL)
        }

        // On devices that need soft volume, the voice stream is raised by one step.
        if (Hacks.needSoftvolume()) {
            Timber.d("Using soft volume audio hack")
            adjustVolume(0)
        }

        // Every connected call is switched to the speakerphone; audio returns to the earpiece only
        // in onCallEnd.
        routeAudioToSpeaker()
    }

    private fun onCallEnd(call: Call) {
        isStreamLoading = true
        // The core no longer lists the ended call, so a call still in progress becomes current.
        if (call == currentCall) currentCall = linphoneCore?.calls?.firstOrNull()
        // Focus, mode and route are restored only once no call remains. The mode and route are
        // restored only if the telephony state is also idle.
        if (linphoneCore?.callsNb == 0) {
            abandonAudioFocus()

            val telephonyManager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (telephonyManager.callState == TelephonyManager.CALL_STATE_IDLE) {
                if (!isPhoneCallActive()) {
                    Timber.d("---AudioManager: back to MODE_NORMAL")
                    audioManager?.mode = AudioManager.MODE_NORMAL
                }
                Timber.d("All call terminated, routing back to earpiece")
                routeAudioToReceiver()
            }
        }
    }

    private fun onUpdateByRemote(call: Call) {
        // If the correspondent proposes video while audio call
        val remoteVideo = call.remoteParams.videoEnabled()
        val localVideo = call.currentParams.videoEnabled()
    }

    /**
     * Outgoing calls take communication mode and voice focus at once, while incoming calls wait
     * for Connected.
     */
    private fun onOutgoingInit() {
        setAudioManagerInCallMode()
        requestAudioFocus(AudioManager.STREAM_VOICE_CALL)
    }

    /**
     * Repeats the mode setup for streams that start without a Connected step on this side; the
     * guard makes it a no-op when the mode is already set.
     */
    private fun onStreamRunning() {
        setAudioManagerInCallMode()
    }

    override fun onCallStatsUpdated(lc: Core?, call: Call?, stats: CallStats) {
        if (stats.type != StreamType.Video) {
            return
        }
        // Example: a video download bandwidth of 8 makes streamLoading true and 25 makes it false.
        // The callback fires only when the value changes, so a steady stream reports once.
        val streamLoading = stats.downloadBandwidth <= MIN_BANDWIDTH_STREAM
        if (isStreamLoading != streamLoading) {
            isStreamLoading = streamLoading
            mCallback?.streamLoading(streamLoading)
        }
    }

    /**
     * Replays the current call's state to the callback. An ended call is never replayed, because
     * onCallEnd has already dropped it from currentCall.
     */
    fun replayCurrentCallState() {
        // The state is read again from currentCall and matched much like onCallStateChanged, but
        // without any audio or ringing side effects. End and unlisted states send nothing, and
        // neither does a null VoipCall.
        currentCall?.let { call ->
            VoipCall.from(call)?.let { voipCall ->
                when (currentCall?.state) {
                    Call.State.IncomingReceived -> {
                        mCallback?.incomingCall(voipCall, isPhoneCallActive())
                    }
                    Call.State.StreamsRunning -> {
                        mCallback?.streamRunning(voipCall)
                    }
                    Call.State.OutgoingInit -> {
                        mCallback?.outgoingInit(voipCall)
                    }
                    Call.State.Connected -> {
                        mCallback?.callConnected(voipCall)
                    }
                    Call.State.Released -> {
                        mCallback?.callReleased()
                    }
                    Call.State.Error -> {
                        mCallback?.callError()
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /*---------------------------Uninteresting------------------------------------------------------------------------------------------------------------*/

    override fun onCallLogUpdated(lc: Core?, newcl: CallLog?) {}
    /**
     * The remaining listener overrides are empty, so the core's events for them are ignored here.
     */
    override fun onAuthenticationRequested(
        lc: Core?,
        authInfo: AuthInfo?,
        method: AuthMethod?
    ) {
    }

    override fun onCallCreated(lc: Core?, cl: Call?) {}
    override fun onCallEncryptionChanged(
        lc: Core?,
        call: Call?,
        mediaEncryptionEnabled: Boolean,
        authenticationToken: String?
    ) {
    }

    override fun onEcCalibrationAudioInit(lc: Core?) {}
    override fun onEcCalibrationAudioUninit(lc: Core?) {}
    override fun onFriendListCreated(lc: Core?, list: FriendList?) {}
    override fun onFriendListRemoved(lc: Core?, list: FriendList?) {}
    override fun onGlobalStateChanged(lc: Core?, gstate: GlobalState?, message: String?) {}

    override fun onInfoReceived(lc: Core?, call: Call?, message: InfoMessage?) {}
    override fun onIsComposingReceived(lc: Core?, room: ChatRoom?) {}
    override fun onLogCollectionUploadProgressIndication(lc: Core?, offset: Int, total: Int) {}
    override fun onLogCollectionUploadStateChanged(
        lc: Core?,
        state: Core.LogCollectionUploadState?,
        info: String?
    ) {
    }

    override fun onMessageReceived(lc: Core?, room: ChatRoom?, message: ChatMessage?) {}
    override fun onMessageReceivedUnableDecrypt(lc: Core?, room: ChatRoom?, message: ChatMessage?) {}
    override fun onNewSubscriptionRequested(lc: Core?, lf: Friend?, url: String?) {}
    override fun onNotifyPresenceReceived(lc: Core?, lf: Friend?) {}
    override fun onNotifyPresenceReceivedForUriOrTel(
        lc: Core?,
        lf: Friend?,
        uriOrTel: String?,
        presenceModel: PresenceModel?
    ) {
    }

    override fun onNotifyReceived(
        lc: Core?,
        event: Event?,
        notifiedEvent: String?,
        body: Content?
    ) {
    }

    override fun onDtmfReceived(lc: Core?, call: Call?, dtmf: Int) {}
    override fun onPublishStateChanged(lc: Core?, ev: Event?, state: PublishState?) {}

    override fun onSubscriptionStateChanged(
        lc: Core?,
        ev: Event?,
        state: SubscriptionState?
    ) {
    }

    override fun onReferReceived(lc: Core?, referTo: String?) {}

    override fun onSubscribeReceived(
        lc: Core?,
        event: Event?,
        subscribeEvent: String?,
        body: Content?
    ) {
    }

    override fun onTransferStateChanged(
        lc: Core?,
        transferCall: Call?,
        callState: Call.State?
    ) {
    }

    override fun onBuddyInfoUpdated(lc: Core?, lf: Friend?) {}
    override fun onChatRoomStateChanged(lc: Core?, cr: ChatRoom?, state: ChatRoom.State?) {}
    override fun onNetworkReachable(lc: Core?, enable: Boolean) {}
    override fun onEcCalibrationResult(lc: Core?, status: EcCalibratorStatus?, delay_ms: Int) {}
    override fun onConfiguringStatus(
        lc: Core?,
        status: ConfiguringState?,
        message: String?
    ) {
    }

    override fun onQrcodeFound(lc: Core?, result: String?) {}
    override fun onVersionUpdateCheckResultReceived(
        lc: Core?,
        result: VersionUpdateCheckResult?,
        version: String?,
        url: String?
    ) {
    }

    companion object {
        /**
         * Set at the end of a successful constructor and cleared in destroy; getInstance returns
         * it when it is present.
         */
        var instance: LinphoneMiniManager? = null

        private const val HEADER_ALLOW = "Allow"
        private const val HEADER_ALLOW_VALUE =
            "INVITE, ACK, OPTIONS, CANCEL, BYE, SUBSCRIBE, NOTIFY, INFO, REFER, UPDATE, MESSAGE"
        private const val HEADER_DEVICE = "X-Device-Id"
        private const val HEADER_UUID = "X-Call-Uuid"
        private const val CONTENT_LENGTH = "Content-Length"

        private const val DEBUG_MODE_NAME = "LinphoneMini"
        private const val TIMER_NAME = "LinphoneMini scheduler"
        /**
         * Compared with the video downloadBandwidth in onCallStatsUpdated; at or below this value
         * the stream counts as loading.
         */
        private const val MIN_BANDWIDTH_STREAM = 10f
        /**
         * The iterate period in ms.
         */
        private const val TIMER_PERIOD = 20L
        /**
         * Read from the library settings once, when the companion is first used.
         */
        private val USER_AGENT = VoipLib.appSettings.userAgent
        private const val RENDER_TYPE = "MSAndroidOpenGLDisplay"
        private const val VIDEO_DEFINITION_NAME = "vga"
        private const val MIC_GAIN_DB = 5.0f

        private val TAG = LinphoneMiniManager::class.java.simpleName

        /**
         * Off and on durations in ms: no delay, 200 on, 300 off, 200 on, 300 off, 300 on. It is
         * played once during a cellular call.
         */
        private val PATTERN_ACTIVE_CALL = longArrayOf(0, 200, 300, 200, 300, 300)
        /**
         * No delay, then 1000 ms on and 1000 ms off, looped from index 1 while ringing.
         */
        private val PATTERN_DEFAULT = longArrayOf(0, 1000, 1000)


        /**
         * Returns the live manager or constructs a new one. Only the constructor stores instance,
         * and only when its init succeeds.
         */
        @Synchronized
        fun getInstance(context: Context): LinphoneMiniManager {
            return instance ?: LinphoneMiniManager(context)
        }

        /**
         * True from a successful init until destroy clears instance.
         */
        fun isActive(): Boolean {
            return instance != null
        }
    }
}
