package net.calmelor.voiplib.notifications

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.NotificationManager.IMPORTANCE_HIGH
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import net.calmelor.voiplib.R
import net.calmelor.voiplib.VoipLib
import net.calmelor.voiplib.receivers.VoipActionReceiver
import net.calmelor.intercom.utils.Utils as IntercomUtils

/**
 * Posts and updates this library's call notifications. It keeps the last builder in mBuilder, and
 * every build or show method replaces it with a new one.
 */
class VoipNotification(private val mContext: Context) {

    private val mNotificationManager: NotificationManager
    private var mBuilder: NotificationCompat.Builder? = null

    /**
     * These property initializers run before the init block, so VoipLib.appSettings must already
     * be set up when this class is constructed.
     */
    private val icCallId = VoipLib.appSettings.icCallId ?: R.drawable.ic_call
    /**
     * The kitkat icon variants are used only on releases older than Lollipop.
     */
    private val icCallKitkatId =
        VoipLib.appSettings.icCallKitkatId ?: R.drawable.ic_call_kitkat
    private val icCallEndId = VoipLib.appSettings.icCallEndId ?: R.drawable.ic_call_end
    private val icCallEndKitkatId =
        VoipLib.appSettings.icCallEndKitkatId ?: R.drawable.ic_call_end_kitkat
    private val foregroundNotificationTitle = VoipLib.appSettings.foregroundNotificationTitle
        ?: mContext.getString(R.string.voip_notification_background)

    /**
     * This is read when each notification is built, so set it before calling a build or show
     * method. Until then the text is empty.
     */
    var callerAddress: String = ""

    /**
     * The channel IDs live in the companion, so every instance shares them. Any use before the
     * first instance is constructed throws UninitializedPropertyAccessException.
     */
    init {
        CHANNEL_DEFAULT_ID = mContext.getString(R.string.default_voip_channel_id)
        CHANNEL_VOIP_INCOMING_ID = mContext.getString(R.string.default_voip_incoming_channel_id)
        CHANNEL_VOIP_ACTIVE_ID = mContext.getString(R.string.default_voip_active_channel_id)
        // This must be assigned before the two calls below, because both of them use the manager.
        mNotificationManager =
            mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The group is registered before the channels that refer to it through GROUP_ID.
        createNotificationGroup()
        createNotificationChannels()
    }

    fun getForegroundNotification(): Notification =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(mContext, CHANNEL_VOIP_ACTIVE_ID)
                .setSmallIcon(VoipLib.appSettings.notificationIconId)
                .setContentTitle(foregroundNotificationTitle)
                .setContentText(mContext.getString(R.string.prefs_toggle_service))
                .setAutoCancel(false)
                .setOngoing(true)
                .build()
        } else {
            Notification.Builder(mContext)
                .setSmallIcon(VoipLib.appSettings.notificationIconId)
                .setContentTitle(foregroundNotificationTitle)
                .setContentText(mContext.getString(R.string.prefs_toggle_service))
                .setAutoCancel(false)
                .setOngoing(true)
                .build()
        }


    fun getRegisterNotification(): Notification {
        mBuilder = NotificationCompat.Builder(mContext, CHANNEL_VOIP_INCOMING_ID)
            .setDefaults(0)
            .setContentTitle(mContext.getString(R.string.voip_notification_registering_title))
            .setChannelId(CHANNEL_VOIP_INCOMING_ID)
            .setAutoCancel(false)
            .setOngoing(false)
            .setSmallIcon(VoipLib.appSettings.notificationIconId)
            .setShowWhen(true)

        mBuilder?.apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From O onward the channel's settings decide vibration, so this builder value
                // matters only on older releases.
                setVibrate(LongArray(0))
            }
            mActions?.clear()
        }

        return mBuilder!!.build()
    }

    fun getOutgoingNotification(): Notification {
        mBuilder = NotificationCompat.Builder(mContext, CHANNEL_DEFAULT_ID)
            .setAutoCancel(false)
            .setChannelId(CHANNEL_DEFAULT_ID)
            .setContentTitle(mContext.getString(R.string.voip_notification_incoming_title))
            .setOngoing(true)
            .setSmallIcon(VoipLib.appSettings.notificationIconId)
            .setContentText(callerAddress)

        mBuilder?.setContentIntent(getCallActivityIntent())
        mBuilder?.apply {
            mActions.clear()
            addAction(
                icCallEndId,
                mContext.getString(R.string.voip_notification_end_button),
                getHangupPendingIntent()
            )
        }

        return mBuilder!!.build()
    }

    private fun getCallActivityIntent(): PendingIntent =
        Intent(mContext, VoipLib.appSettings.callActivity)
            .apply {
                action = Intent.ACTION_VIEW
                flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            }.let {
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this
                // component, replacing its extras.
                PendingIntent
                    .getActivity(mContext, 0, it, PendingIntent.FLAG_UPDATE_CURRENT)
            }


    /**
     * The three broadcast intents share request code 0 but differ by action, so they stay separate
     * PendingIntents. FLAG_CANCEL_CURRENT voids the previous one with the same action. A button on
     * an older notification with that action then stops working.
     */
    private fun getDeclinePendingIntent(): PendingIntent =
        Intent(mContext, VoipActionReceiver::class.java)
            .apply {
                action = "com.calmelor.voip.BUSY_CALL"
            }.let {
                PendingIntent.getBroadcast(
                    mContext,
                    0,
                    it,
                    PendingIntent.FLAG_CANCEL_CURRENT
                )
            }

    private fun getHangupPendingIntent(): PendingIntent =
        Intent(mContext, VoipActionReceiver::class.java)
            .apply {
                action = "com.calmelor.voip.END_CALL"
            }.let {
                PendingIntent.getBroadcast(
                    mContext,
                    0,
                    it,
                    PendingIntent.FLAG_CANCEL_CURRENT
                )
            }


    private fun getAcceptPendingIntent(): PendingIntent =
        Intent(mContext, VoipActionReceiver::class.java)
            .apply {
                action = "com.calmelor.voip.ANSWER_CALL_FROM_NOTIFICATION"
            }.let {
                PendingIntent.getBroadcast(
                    mContext,
                    0,
                    it,
                    PendingIntent.FLAG_CANCEL_CURRENT
                )
            }

    fun showMissedCall() {
        val icon = IntercomUtils.getBitmapFromInternal(mContext)

        mBuilder = NotificationCompat
            .Builder(mContext, CHANNEL_DEFAULT_ID)
            .setContentTitle(mContext.getString(R.string.voip_notification_missed_title))
            .setSmallIcon(VoipLib.appSettings.notificationIconId)
            .setChannelId(CHANNEL_DEFAULT_ID)
            .setContentText(callerAddress)
            .setAutoCancel(true)
            .setOngoing(false)
            .setLargeIcon(icon)
            .setContentIntent(getPhotoActivityIntent(callerAddress))

        mBuilder?.also { mBuilder ->
            mBuilder.mActions.clear()
            // Missed and finished calls share IMPORTANT_NOTIFY_ID, so each replaces the other.
            // clear() leaves this ID in place.
            mNotificationManager.notify(IMPORTANT_NOTIFY_ID, mBuilder.build())
        }
    }

    fun showFinishedCall() {
        mBuilder = NotificationCompat
            .Builder(mContext, CHANNEL_DEFAULT_ID)
            .setContentTitle(mContext.getString(R.string.voip_notification_finished_title))
            .setSmallIcon(VoipLib.appSettings.notificationIconId)
            .setChannelId(CHANNEL_DEFAULT_ID)
            .setContentText(callerAddress)
            .setAutoCancel(true)
            .setOngoing(false)
            .setTimeoutAfter(TIMEOUT)
            .setContentIntent(null)

        mBuilder?.also { mBuilder ->
            mBuilder.mActions.clear()
            mNotificationManager.notify(IMPORTANT_NOTIFY_ID, mBuilder.build())
        }
    }

    fun showConnectedReminder() {
        mBuilder = NotificationCompat
            .Builder(mContext, CHANNEL_VOIP_ACTIVE_ID)
        mBuilder?.apply {
            setContentTitle(mContext.getString(R.string.voip_notification_connected_title))
            setContentText(callerAddress)
            setSmallIcon(VoipLib.appSettings.notificationIconId)
            setOngoing(true)
            setContentIntent(getCallActivityIntent())
            mActions.clear()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder?.apply {
                setVibrate(LongArray(0))
                setCategory(NotificationCompat.CATEGORY_CALL)

                addAction(
                    icCallEndId,
                    mContext.getString(R.string.voip_notification_end_button),
                    getHangupPendingIntent()
                )
            }
        } else {
            mBuilder?.addAction(
                icCallEndKitkatId,
                mContext.getString(R.string.voip_notification_end_button),
                getHangupPendingIntent()
            )
        }

        // The connected and incoming reminders share NOTIFY_ID, so each replaces the other.
        mNotificationManager.notify(NOTIFY_ID, mBuilder!!.build())
    }

    fun showIncomingReminder() {
        mBuilder = NotificationCompat
            .Builder(mContext, CHANNEL_VOIP_ACTIVE_ID)

        mBuilder?.apply {
            setContentTitle(mContext.getString(R.string.voip_notification_incoming_title))
            setContentText(callerAddress)
            setSmallIcon(VoipLib.appSettings.notificationIconId)
            setOngoing(true)
            setShowWhen(false)
            setAutoCancel(false)
            setContentIntent(getCallActivityIntent())
            mActions.clear()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setVibrate(LongArray(0))
                setCategory(NotificationCompat.CATEGORY_CALL)

                addAction(
                    icCallEndId,
                    mContext.getString(R.string.voip_notification_decline_button),
                    getDeclinePendingIntent()
                )
                addAction(
                    icCallId,
                    mContext.getString(R.string.voip_notification_accept_button),
                    getAcceptPendingIntent()
                )
            } else {
                addAction(
                    icCallEndKitkatId,
                    mContext.getString(R.string.voip_notification_decline_button),
                    getDeclinePendingIntent()
                )
                addAction(
                    icCallKitkatId,
                    mContext.getString(R.string.voip_notification_accept_button),
                    getAcceptPendingIntent()
                )
            }
        }

        mNotificationManager.notify(NOTIFY_ID, mBuilder!!.build())
    }

    fun showNewIncomingCall() {
        // Cancels the reminder under NOTIFY_ID before the full-screen notification is posted.
        clear()
        mBuilder = NotificationCompat
            .Builder(mContext, CHANNEL_DEFAULT_ID)

        mBuilder?.apply {
            mActions.clear()
            setContentTitle(mContext.getString(R.string.voip_notification_new_incoming_title))
            setContentText(callerAddress)
            setSmallIcon(VoipLib.appSettings.notificationIconId)
            setOngoing(true)
            setShowWhen(false)
            setAutoCancel(false)
            setVibrate(LongArray(0))
            setCategory(NotificationCompat.CATEGORY_CALL)
            // Passing true makes this a high-priority full-screen intent. The call activity can
            // then open over the lock screen or show as a heads-up.
            setFullScreenIntent(getCallActivityIntent(), true)
            setContentIntent(getCallActivityIntent())
            priority = NotificationCompat.PRIORITY_HIGH
            addAction(
                icCallEndId,
                mContext.getString(R.string.voip_notification_decline_button),
                getDeclinePendingIntent()
            )
            addAction(
                icCallId,
                mContext.getString(R.string.voip_notification_accept_button),
                getAcceptPendingIntent()
            )
        }

        // This uses its own ID, separate from NOTIFY_ID, so it and the reminders are tracked
        // independently.
        mNotificationManager.notify(ANDROID_Q_NOTIFY_ID, mBuilder!!.build())
    }

    private fun getPhotoActivityIntent(address: String?): PendingIntent =
        Intent(mContext, VoipLib.appSettings.photoActivity)
            .apply {
                action = Intent.ACTION_VIEW
                // The address goes under the "address" key the photo screen reads, and may be null.
                // FLAG_UPDATE_CURRENT means the latest address replaces the one in an earlier
                // notification's intent.
                putExtra("address", address)
            }.let {
                PendingIntent.getActivity(mContext, 0, it, PendingIntent.FLAG_UPDATE_CURRENT)
            }

    @SuppressLint("InlinedApi")
    private fun createNotificationGroup() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationGroup = NotificationChannelGroup(
                GROUP_ID,
                mContext.getString(R.string.group_notification_name)
            )
            mNotificationManager.createNotificationChannelGroup(notificationGroup)
        }
    }

    /**
     * On O and later, a channel's importance, sound and vibration are fixed once it first exists.
     * Creating the same ID again updates only its name and description, so changes below reach
     * only fresh installs or new IDs.
     */
    @SuppressLint("InlinedApi")
    private fun createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val defaultChannelName =
                mContext.getString(R.string.channel_name_voip)
            val defaultChannelDescription =
                mContext.getString(R.string.channel_description_voip)
            NotificationChannel(CHANNEL_DEFAULT_ID, defaultChannelName, IMPORTANCE_HIGH).let {
                with(it) {
                    description = defaultChannelDescription
                    // Channel sound is turned off. Only vibration, and lights on the incoming
                    // channel, remain.
                    setSound(null, null)
                    enableVibration(true)
                    vibrationPattern = VIBRATION_PATTERN_NOTIFICATION
                    group = GROUP_ID
                }
                mNotificationManager.createNotificationChannel(it)
            }

            val activeChannelName =
                mContext.getString(R.string.channel_name_voip_active)
            val activeChannelDescription =
                mContext.getString(R.string.channel_description_voip_active)
            NotificationChannel(
                CHANNEL_VOIP_ACTIVE_ID,
                activeChannelName,
                IMPORTANCE_HIGH
            ).let {
                with(it) {
                    description = activeChannelDescription
                    setSound(null, null)
                    group = GROUP_ID
                }
                mNotificationManager.createNotificationChannel(it)
            }

            val incomingChannelName =
                mContext.getString(R.string.channel_name_voip_incoming)
            val incomingChannelDescription =
                mContext.getString(R.string.channel_description_voip_incoming)
            NotificationChannel(
                CHANNEL_VOIP_INCOMING_ID,
                incomingChannelName,
                IMPORTANCE_HIGH
            ).let {
                with(it) {
                    description = incomingChannelDescription
                    enableLights(true)
                    setSound(null, null)
                    enableVibration(true)
                    vibrationPattern = VIBRATION_PATTERN_INCOMING_CALL
                    group = GROUP_ID
                }
                mNotificationManager.createNotificationChannel(it)
            }
        }
    }

    // Остановка обработки нотификишенов в данный момент
    fun clear(): NotificationManager =
        mNotificationManager
            .apply {
                cancel(NOTIFY_ID)

                // ANDROID_Q_NOTIFY_ID is cancelled only on Q (API 29) and later.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    cancel(ANDROID_Q_NOTIFY_ID)
                }
            }

    companion object {
        const val NOTIFY_ID = 1
        const val SERVICE_NOTIFY_ID = 3
        private const val IMPORTANT_NOTIFY_ID = 2
        private const val ANDROID_Q_NOTIFY_ID = 10
        /**
         * This is in milliseconds.
         */
        private const val TIMEOUT: Long = 3000
        private lateinit var CHANNEL_DEFAULT_ID: String
        private lateinit var CHANNEL_VOIP_INCOMING_ID: String
        private lateinit var CHANNEL_VOIP_ACTIVE_ID: String
        private const val GROUP_ID = "android_intercom_notification"
        /**
         * The pattern alternates off and on durations in ms, starting with a delay. 0,100,200,100
         * means vibrate right away for 100, pause 200, vibrate 100, for 400 ms in total.
         */
        private val VIBRATION_PATTERN_NOTIFICATION = longArrayOf(0, 100, 200, 100)
        /**
         * This gives three pulses: 100 on, 200 off, 100 on, 200 off, 200 on, for 800 ms in total.
         */
        private val VIBRATION_PATTERN_INCOMING_CALL = longArrayOf(0, 100, 200, 100, 200, 200)
    }


}
