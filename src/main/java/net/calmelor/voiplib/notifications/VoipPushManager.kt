/*
 * Handles data pushes for incoming calls and for background-mode settings. A call push is checked
 * for age against getTrueTime. A recent call starts SIP registration through VoipManager. A late
 * call posts a local notification and logs the event. The single Timer field is shared across late
 * pushes, so each late push cancels the previous pending send event.
 */
package net.calmelor.voiplib.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import net.calmelor.voiplib.R
import net.calmelor.voiplib.VoipLib
import net.calmelor.voiplib.VoipPhotoLoader
import net.calmelor.voiplib.preferences.VoipPreferences
import net.calmelor.voiplib.service.VoipManager
import net.calmelor.intercom.utils.Utils as IntercomUtils
import net.calmelor.voiplib.utils.getTrueTime

import timber.log.Timber

class VoipPushManager {

    /**
     * Maps the pushed background flag to a VoipManager action: true gives BACKGROUND_REGISTER and
     * false gives UNREGISTER.
     */
    private fun getRegisterAction(enable: Boolean): String {
        return if (enable) "BACKGROUND_REGISTER" else "UNREGISTER"
    }

    private val context = VoipLib.context
    private val pushIconId = VoipLib.appSettings.notificationIconId
    private val defaultChannelId = context.getString(R.string.default_notification_channel_id)

    private val voipPhotoLoader = VoipPhotoLoader(context)

    /**
     * Holds the pending send-event timer. It is replaced on each late call, so at most one delayed
     * onSendEventPM is waiting.
     */
    private var delayedSendingTimer: Timer? = null

    fun handleDataNotification(data: Bundle) {
        Timber.tag(TAG).d("Handling data notification $data")

        val date = getCallDate(data.getString(PUSH_CALL_DATE_KEY))
        val uuid = data.getString(PUSH_UUID_KEY)
        val snapshot = data.getString(PUSH_SNAPSHOT_KEY)

        // Age of the call in milliseconds. For example, a call dated 12 000 ms before getTrueTime
        // gives 12 000, which counts as recent only if awakeningRelevance is larger. A future date
        // gives a negative age.
        val actuality = getTrueTime() - date.time
        val isActualize = actuality < VoipLib.appSettings.awakeningRelevance

        VoipLib.logger.onPushAcceptedPM(isActualize, date.time, uuid)

        if (isActualize) {
            sendRegisterAction(uuid, snapshot)
        } else {
            handleNotRecentCall(date)
        }
    }

    /**
     * Does nothing when the key is absent. String.toBoolean is true only for "true", ignoring
     * case, so any other value is stored as false and sends UNREGISTER.
     */
    fun handleBackgroundSettings(data: Bundle) {
        val enable = data.getString(PUSH_BACKGROUND)
        if (enable != null) {
            val result = enable.toBoolean()

            VoipPreferences.isBackgroundServiceEnabled = result
            VoipManager.handleAction(getRegisterAction(result))
        }
    }

    private fun handleNotRecentCall(date: Date) {
        Timber.tag(TAG).d("Skip SIP awakening, out of date")
        val title = context.getString(R.string.notification_late_call)
        val message = SimpleDateFormat(DATE_PATTERN, Locale.US).format(date)
        localNotification(title, message)
        logNotRecentCall()
    }

    /**
     * The snapshot load starts whichever branch follows. The background-service preference takes
     * priority over isVoipEnabled, and only the plain REGISTER path passes the call UUID and the
     * true flag.
     */
    private fun sendRegisterAction(uuid: String? = null, snapshot: String?) {
        Timber.tag(TAG).d("Awakening SIP")
        if (snapshot != null) voipPhotoLoader.loadFirstSnapshot(snapshot)
        if (VoipPreferences.isBackgroundServiceEnabled)
            VoipManager.handleAction("BACKGROUND_REGISTER")
        else {
            if (VoipPreferences.isVoipEnabled)
                VoipManager.handleAction("REGISTER", uuid, true)
            else
                Timber.tag(TAG).d("Skip registering SIP, disabled by preference")
        }
    }

    private fun localNotification(title: String, message: String) {
        val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val builder = getBuilder(title, message)

        // From Android O on, importance, lights and vibration come from the channel, so it is
        // created here. Older versions need them set on the builder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(defaultChannelId)

            val notificationChannel = getNotificationChannel()
            notificationManager.createNotificationChannel(notificationChannel)
        } else {
            builder
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setColor(ContextCompat.getColor(context, android.R.color.transparent))
                    .setVibrate(BUILDER_VIBRATION_PATTERN)
                    .setLights(Color.GREEN, LIGHTS_ON_MS, LIGHTS_OFF_MS)
        }

        // The fixed id 1 makes each new late-call notification replace the previous one instead of
        // stacking.
        notificationManager.notify(1, builder.build())
    }

    private fun getBuilder(title: String, message: String): NotificationCompat.Builder {
        return NotificationCompat.Builder(context, defaultChannelId)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, pushIconId))
                .setSmallIcon(pushIconId)
                .setContentTitle(title)
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setContentIntent(getPendingIntent())
    }

    /**
     * Opens the launcher activity in a fresh task and clears any existing one. FLAG_ONE_SHOT lets
     * the PendingIntent fire only once.
     */
    private fun getPendingIntent(): PendingIntent {
        val intent = Intent(context, VoipLib.appSettings.launcherActivity).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_INCLUDE_STOPPED_PACKAGES
        }

        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT)
    }

    private fun getNotificationChannel(): NotificationChannel {
        return NotificationChannel(defaultChannelId, VoipLib.appSettings.appName, NotificationManager.IMPORTANCE_HIGH).apply {
            description = VoipLib.appSettings.appName
            enableLights(true)
            lightColor = Color.GREEN
            vibrationPattern = CHANNEL_VIBRATION_PATTERN
        }
    }

    /**
     * A missing date falls back to the current device time, and so does one that fails with
     * ParseException. The call's age then becomes just the gap between getTrueTime and the device
     * clock.
     */
    private fun getCallDate(dateString: String?): Date {
        return try {
            if (dateString != null) IntercomUtils.parseISO8601(dateString)
            else Date()
        } catch (e: ParseException) {
            Timber.tag(TAG).d(e, "Parse call date error")
            Date()
        }
    }

    /**
     * onNotRecentCallPM is logged at once, and onSendEventPM is scheduled after
     * EVENT_SENDING_DELAY. Two late pushes 300 ms apart give two onNotRecentCallPM calls but one
     * onSendEventPM, 500 ms after the second.
     */
    private fun logNotRecentCall() {
        delayedSendingTimer?.let { cancelDelayedSending(it) }

        VoipLib.logger.onNotRecentCallPM()

        val timer = Timer(EVENT_SENDING_TIMER)
        setDelayedSending(timer)
        delayedSendingTimer = timer
    }

    /**
     * The task runs on the Timer's own background thread, not the main thread.
     */
    private fun setDelayedSending(timer: Timer) = timer.schedule(
            object : TimerTask() {
                override fun run() {
                    VoipLib.logger.onSendEventPM()
                }
            },
            EVENT_SENDING_DELAY
    )

    private fun cancelDelayedSending(timer: Timer) {
        timer.cancel()
        timer.purge()
    }

    companion object {
        private val TAG = VoipPushManager::class.java.simpleName
        private const val PUSH_BACKGROUND = "isEnable"
        private const val PUSH_CALL_DATE_KEY = "callDate"
        private const val PUSH_UUID_KEY = "UUID"
        private const val PUSH_SNAPSHOT_KEY = "snapshotUrl"
        /**
         * Before Android O, the notification light blinks 500 ms on and 5 000 ms off.
         */
        private const val LIGHTS_ON_MS = 500
        private const val LIGHTS_OFF_MS = 5_000

        private const val EVENT_SENDING_DELAY = 500L
        private const val EVENT_SENDING_TIMER = "eventSendingTimer"

        private const val DATE_PATTERN = "dd-MM-yyyy HH:mm"

        /**
         * Patterns alternate wait and vibrate times in milliseconds, starting with a wait. The
         * channel one vibrates 100, 100 and 200 ms with 200 ms gaps. The builder one waits 100 ms,
         * then vibrates 250 ms.
         */
        private val CHANNEL_VIBRATION_PATTERN = longArrayOf(0, 100, 200, 100, 200, 200)
        private val BUILDER_VIBRATION_PATTERN = longArrayOf(100, 250)
    }
}
