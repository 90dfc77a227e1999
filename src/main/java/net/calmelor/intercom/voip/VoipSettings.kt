package net.calmelor.intercom.voip

import android.app.Activity
import android.content.Context
import net.calmelor.intercom.R
import net.calmelor.intercom.call.CallActivity
import net.calmelor.intercom.photo.PhotoActivity
import net.calmelor.intercom.ui.SplashActivity
import net.calmelor.voiplib.init.AppSettings

class VoipSettings(val context: Context) : AppSettings() {

    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    private val AWAKE_TIME = 3600000L

    override fun getAppName(): String {
        return context.getString(R.string.app_name)
    }

    /**
     * The awakening relevance is the fixed one-hour value above.
     */
    override fun getAwakeningRelevance(): Long {
        return AWAKE_TIME
    }

    override fun getCallActivity(): Class<out Activity> {
        return CallActivity::class.java
    }

    override fun getLauncherActivity(): Class<out Activity> {
        return SplashActivity::class.java
    }

    override fun getPhotoActivity(): Class<out Activity> {
        return PhotoActivity::class.java
    }

    override fun getHasUnregisterAfterCall(): Boolean = false

    override fun getNotificationIconId(): Int {
        return R.drawable.ic_notification
    }

    override fun getSnapshotUrl(): String {
        return "https://snapshots.intercom.example/devices/"
    }

    override fun getUserAgent(): String {
        return "Intercom"
    }
}
