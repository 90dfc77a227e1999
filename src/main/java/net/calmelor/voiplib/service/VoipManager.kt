/*
 * Turns action strings into VoipService start commands or into direct calls on the running
 * instance. Register and unregister requests go out as Intents carrying the SIP account, while
 * notification, video and sendAction requests go straight to VoipService.instance(). The service
 * counts as running only while that instance is non-null, and most paths do nothing while a call
 * exists. One shared Timer field tracks pending timeouts, and cancelAwaitingCallTimer stops
 * whichever timer was stored last.
 */
package net.calmelor.voiplib.service

import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.format.DateUtils
import android.view.SurfaceView

import androidx.core.content.ContextCompat

import java.util.Timer
import java.util.TimerTask

import net.calmelor.voiplib.VoipLib
import net.calmelor.voiplib.models.SipAccount
import net.calmelor.voiplib.models.VoipCall
import net.calmelor.voiplib.preferences.VoipPreferences

import timber.log.Timber

object VoipManager {

    private val TAG: String = VoipManager::class.java.simpleName

    const val WITH_UUID = "WITH_UUID"
    const val IS_PUSH_START = "IS_PUSH_START"
    const val WITH_SIP_ACCOUNT = "WITH_SIP_ACCOUNT"
    private const val ACTION_CLEAR_REGISTER_NOTIFICATION = "CLEAR_REGISTER_NOTIFICATION"
    const val ACTION_UNREGISTER_NO_CALL = "UNREGISTER_NO_CALL"
    const val ACTION_REGISTER = "REGISTER"
    const val ACTION_UNREGISTER = "UNREGISTER"
    const val ACTION_SERVICE_RESTART = "ACTION_SERVICE_RESTART"
    const val ACTION_CLEAR_NOTIFICATIONS = "CLEAR_NOTIFICATIONS"
    const val ACTION_SHOW_REMINDER_NOTIFICATION = "SHOW_REMINDER_NOTIFICATION"
    const val ACTION_BACKGROUND_REGISTER = "BACKGROUND_REGISTER"
    const val ACTION_TEST_REGISTER = "TEST_REGISTER"
    /**
     * DateUtils.SECOND_IN_MILLIS is 1000, so these delays are 10 000, 30 000 and 15 000 ms.
     */
    private const val SERVICE_CLEAR_REGISTER_NOTIFICATION_TIMEOUT = 10 * DateUtils.SECOND_IN_MILLIS
    private const val SERVICE_AWAITING_FOR_CALL_TIMEOUT = 30 * DateUtils.SECOND_IN_MILLIS
    private const val SERVICE_AWAITING_FOR_CALL_TIMEOUT_BACKGROUND = 15 * DateUtils.SECOND_IN_MILLIS

    private val isServiceActive: Boolean
        get() = VoipService.instance() != null

    private var timer: Timer? = null

    val currentCall: VoipCall?
        get() = VoipService.instance()?.currentCall

    /**
     * Short-circuit evaluation means instance()!! is reached only after isServiceActive found an
     * instance.
     */
    val hasCurrentCall: Boolean
        get() = isServiceActive && VoipService.instance()!!.hasCurrentCall()

    val hasActiveCall: Boolean
        get() = isServiceActive && VoipService.instance()!!.hasActiveCall()

    /**
     * Null unless VoipPreferences.isSipAccess is true, so register and testRegister quietly do
     * nothing without SIP access.
     */
    private val sipAccount: SipAccount?
        get() = VoipPreferences.run {
            if (isSipAccess) {
                sipAccount
            } else {
                null
            }
        }

    fun handleAction(action: String?) {
        handleAction(action, null, false)
    }

    fun handleAction(action: String?, uuid: String?) {
        handleAction(action, uuid, false)
    }

    /**
     * Dispatches on the action string, and a null or unknown action is only logged. The uuid and
     * isPush arguments reach only the register path.
     */
    fun handleAction(action: String?, uuid: String?, isPush: Boolean) {
        val context = VoipLib.context
        Timber.tag(TAG).d("handleAction $action isPush=$isPush")
        if (action != null) {
            when (action) {
                ACTION_CLEAR_REGISTER_NOTIFICATION -> clearRegisterNotification()
                ACTION_REGISTER -> register(context, uuid, isPush)
                ACTION_UNREGISTER -> unregister(context, ACTION_UNREGISTER)
                ACTION_UNREGISTER_NO_CALL -> unregister(context, ACTION_UNREGISTER_NO_CALL)
                // With the background service enabled, a test register becomes a full register
                // with a foreground start. Otherwise it sends ACTION_TEST_REGISTER without uuid or
                // the push flag.
                ACTION_TEST_REGISTER -> {
                    if (VoipPreferences.isBackgroundServiceEnabled) {
                        register(context, uuid, isPush)
                    } else {
                        testRegister(context)
                    }
                }
                ACTION_CLEAR_NOTIFICATIONS -> clearNotifications()
                ACTION_BACKGROUND_REGISTER -> registerBackground(context)
                ACTION_SERVICE_RESTART -> startBackgroundService(context)
                ACTION_SHOW_REMINDER_NOTIFICATION -> showReminderNotification()
                else -> Timber.tag(TAG).d("handleAction invalid action: $action")
            }
        } else {
            Timber.tag(TAG).d("handleAction action is null")
        }
    }

    /**
     * Only restarts an already running service, re-sending the stored SIP account read directly
     * from preferences without the isSipAccess check. From Android O it uses
     * startForegroundService when the background service is enabled.
     */
    private fun startBackgroundService(context: Context) {
        if (VoipService.instance() != null) {
            val sipAccount = VoipPreferences.sipAccount
            val intent = Intent(context, VoipService::class.java)
                    .setAction(ACTION_SERVICE_RESTART)
            intent.putExtra(WITH_SIP_ACCOUNT, sipAccount)
            val isBackground = VoipPreferences.isBackgroundServiceEnabled
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isBackground) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }

    /**
     * Skipped while a call exists or no SIP account is available. A push start, or an enabled
     * background service, goes through ContextCompat.startForegroundService, which uses
     * startService below Android O.
     */
    internal fun register(context: Context, uuid: String?, isPush: Boolean) {
        if (!hasCurrentCall && sipAccount != null) {
            val intent = Intent(context, VoipService::class.java)
                    .setAction(ACTION_REGISTER)
                    .putExtra(IS_PUSH_START, isPush)
                    .putExtra(WITH_SIP_ACCOUNT, sipAccount)
                    .putExtra(WITH_UUID, uuid)
            if (isPush || VoipPreferences.isBackgroundServiceEnabled) {
                ContextCompat.startForegroundService(context, intent)
            } else {
                context.startService(intent)
            }
            // A push-started registration is dropped again if no call arrives in time
            if (isPush && !VoipPreferences.isBackgroundServiceEnabled) {
                // Any earlier timer is cancelled first so only the new tasks fire. Both tasks
                // share one Timer thread, so clearing the notification at 10 s runs before
                // unregistering at 30 s.
                cancelAwaitingCallTimer()
                val timer: Timer = Timer("callAwaiting")
                setClearRegistrationTimer(timer)
                setAwaitingCallTimer(timer)
                this.timer = timer
            }
        }
    }

    private fun registerBackground(context: Context) {
        if (hasCurrentCall) return
        cancelAwaitingCallTimer()
        // If the service already runs, registration is deferred and re-sent after 15 s if there is
        // still no call. Otherwise it registers at once as a non-push start.
        if (isServiceActive) {
            val timer = Timer("callAwaiting")
            setAwaitingBackgroundCallTimer(timer, context)
            this.timer = timer
        } else {
            register(context, null, false)
        }
    }

    /**
     * Returns null if no timer was ever stored, otherwise whatever Timer.purge returns after
     * cancel. The field keeps the cancelled timer, which cannot schedule new tasks, so register
     * and registerBackground always store a fresh Timer.
     */
    fun cancelAwaitingCallTimer(): Int? {
        val timer1 = timer
        var result: Int? = null
        if (timer1 != null) {
            timer1.cancel()
            result = timer1.purge()
        }
        return result
    }

    private fun testRegister(context: Context) {
        if (!hasCurrentCall && sipAccount != null) {
            context.startService(Intent(context, VoipService::class.java)
                    .setAction(ACTION_TEST_REGISTER)
                    .putExtra(WITH_SIP_ACCOUNT, sipAccount))
        }
    }

    /**
     * Sent only to a running service with no current call. The action is passed through unchanged,
     * so the service receives either ACTION_UNREGISTER or ACTION_UNREGISTER_NO_CALL.
     */
    private fun unregister(context: Context, action: String) {
        if (isServiceActive) {
            if (!hasCurrentCall) {
                context.startService(Intent(context, VoipService::class.java)
                        .setAction(action))
            }
        }
    }

    fun setVideo(videoView: SurfaceView) {
        if (isServiceActive) {
            VoipService.instance()?.setIncomingSurface(videoView)
        }
    }

    private fun showReminderNotification() {
        if (isServiceActive) {
            VoipService.instance()?.showReminderNotification()
        }
    }

    private fun clearNotifications() {
        if (isServiceActive) {
            VoipService.instance()?.clearNotification()
        }
    }

    private fun clearRegisterNotification() {
        if (isServiceActive) {
            VoipService.instance()?.clearRegisterNotification()
        }
    }

    /**
     * Hands the Intent in-process to the running instance instead of starting the service, and
     * drops it when no instance exists.
     */
    fun sendAction(intent: Intent) {
        if (isServiceActive) {
            VoipService.instance()?.handleAction(intent)
        }
    }

    private fun setClearRegistrationTimer(timer: Timer) {
        timer.schedule(object : TimerTask() {
            override fun run() {
                // A call that arrived within the 10 s keeps its registration notification.
                if (!hasCurrentCall) {
                    handleAction(ACTION_CLEAR_REGISTER_NOTIFICATION)
                }
            }
        }, SERVICE_CLEAR_REGISTER_NOTIFICATION_TIMEOUT)
    }

    private fun setAwaitingCallTimer(timer: Timer) {
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Runs on the timer thread. An IllegalStateException is logged as the service
                // already being destroyed, and unregister itself still skips when a call exists.
                try {
                    handleAction(ACTION_UNREGISTER_NO_CALL)
                } catch (e: IllegalStateException) {
                    Timber.tag(TAG).d("VoipService already destroyed")
                }
            }
        }, SERVICE_AWAITING_FOR_CALL_TIMEOUT)
    }

    private fun setAwaitingBackgroundCallTimer(timer: Timer, context: Context) {
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Checks again for a call when the task fires, since one may have started during
                // the 15 s wait.
                if (!hasCurrentCall) {
                    register(context, null, false)
                }
            }
        }, SERVICE_AWAITING_FOR_CALL_TIMEOUT_BACKGROUND)
    }

}
