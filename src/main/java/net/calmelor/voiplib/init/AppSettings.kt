/*
 * Subclasses supply the activities, names, user agent and icon ids that are declared abstract
 * here. The optional notification title and call icon ids default to null, hasUnregisterAfterCall
 * defaults to true, and snapshotUrl defaults to a fixed base address.
 */
package net.calmelor.voiplib.init

import android.app.Activity

abstract class AppSettings : NotificationResChanger, OtherSettings {

    // key parameters

    abstract val launcherActivity: Class<out Activity>

    abstract val callActivity: Class<out Activity>

    abstract val photoActivity: Class<out Activity>?

    abstract val appName: String

    abstract val userAgent: String

    abstract val awakeningRelevance: Long

    abstract val notificationIconId: Int

    override val foregroundNotificationTitle: String? = null

    override val icCallId: Int? = null

    override val icCallEndId: Int? = null

    override val icCallEndKitkatId: Int? = null

    override val icCallKitkatId: Int? = null

    // other settings

    override val hasUnregisterAfterCall = true

    /**
     * VoipCall.imageUri appends a MAC path directly after this value, so the value keeps its
     * trailing slash.
     */
    override val snapshotUrl: String = "https://snapshots.example/devices/"

}
