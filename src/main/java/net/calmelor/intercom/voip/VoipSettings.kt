/*
 * Supplies the VoIP library's AppSettings with this app's values: the name and notification icon
 * from resources, the activities used for calls, launch and photos, the snapshot server address
 * and the user agent. Every property is a getter, so the resource lookups run again on each read
 * through the stored context.
 */
package net.calmelor.intercom.voip

import android.app.Activity
import android.content.Context
import net.calmelor.intercom.R
import net.calmelor.intercom.call.CallActivity
import net.calmelor.intercom.commoncode.Consts
import net.calmelor.intercom.photo.PhotoActivity
import net.calmelor.intercom.ui.SplashActivity
import net.calmelor.voiplib.init.AppSettings

class VoipSettings(val context: Context) : AppSettings() {

    /**
     * One hour in milliseconds (60 × 60 × 1000 = 3,600,000), reported as awakeningRelevance.
     */
    private val AWAKE_TIME = 3600000L

    override val appName: String get() {
        return context.getString(R.string.app_name)
    }

    override val awakeningRelevance: Long get() {
        return AWAKE_TIME
    }

    override val callActivity: Class<out Activity> get() {
        return CallActivity::class.java
    }

    override val launcherActivity: Class<out Activity> get() {
        return SplashActivity::class.java
    }

    override val photoActivity: Class<out Activity> get() {
        return PhotoActivity::class.java
    }

    override val hasUnregisterAfterCall: Boolean get() = false

    override val notificationIconId: Int get() {
        return R.drawable.ic_notification
    }

    override val snapshotUrl: String get() {
        return Consts.ApiKeys.server("/devices/", "https://snapshots.intercom.example/devices/")
    }

    override val userAgent: String get() {
        return "Intercom"
    }
}
