/*
 * Reads device state from Android system services and settings, and combines VoipPreferences flags
 * with LifecycleMediator focus into registration checks.
 */
package net.calmelor.voiplib.utils

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import net.calmelor.voiplib.LifecycleMediator
import net.calmelor.voiplib.VoipLib
import net.calmelor.voiplib.preferences.VoipPreferences
import timber.log.Timber

object Utils {

	fun getDeviceId(context: Context): String = android.provider.Settings.Secure
		.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

	inline fun withOS(version: Int, action: () -> Unit) {
		if (Build.VERSION.SDK_INT >= version) {
			action.invoke()
		}
	}

	fun isDndEnabled(context: Context): Boolean {
		var enabled = false
		withOS(Build.VERSION_CODES.M) {
			val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
			// withOS is inline, so this return leaves isDndEnabled itself: from API 23 the
			// settings read below never runs, and any filter above INTERRUPTION_FILTER_ALL, such
			// as priority-only or none, counts as enabled.
			return manager.currentInterruptionFilter > NotificationManager.INTERRUPTION_FILTER_ALL
		}
		try {
			// Below API 23, any nonzero value counts as enabled, and a missing setting is logged
			// and leaves false.
			enabled = (Settings.Global.getInt(context.contentResolver, VoipConstants.DeviceKeys.DND_MODE) != 0)
		} catch (e: Settings.SettingNotFoundException) {
			Timber.d(e, "DND error ")
		}
		return enabled
	}

	/**
	 * isAppForeground is true whenever the background service is enabled, so this reduces to a SIP
	 * account existing with that service on.
	 */
	val isNeedRegister: Boolean
		get() = VoipPreferences.sipAccount != null && VoipPreferences.isBackgroundServiceEnabled && isAppForeground

	val isNeedUnregister: Boolean
		get() = VoipPreferences.isBackgroundServiceEnabled && isAppForeground

	private val isAppForeground: Boolean
		get() = VoipPreferences.isBackgroundServiceEnabled || isAppFocused

	val isAppFocused: Boolean
		get() = LifecycleMediator.instance().isAppFocused()

	val isScreenLocked: Boolean
		get() {
			val keyguardManager = VoipLib.context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?
			return keyguardManager?.isKeyguardLocked ?: false
		}
}
