/*
 * Wraps the default SharedPreferences with typed reads and writes for the SIP account, the call
 * and background toggles, the onboarding and banner flags, the Beward MAC and the last device sync
 * time. Every write goes through one shared Editor with apply, so changes are saved
 * asynchronously. clear removes just these keys.
 */
package net.calmelor.voiplib.preferences

import android.content.SharedPreferences
import android.preference.PreferenceManager

import net.calmelor.voiplib.VoipLib
import net.calmelor.voiplib.models.SipAccount

object VoipPreferences {

    private const val SHARED_PREFS_SIP_ACCOUNT_KEY = "SIP_ACCOUNT_KEY"
    private const val SHARED_PREFS_ENABLE_CALLS = "ENABLE_CALLS"
    private const val SHARED_PREFS_VOIP_ONBOARDING = "voip_onboarding"
    private const val SHARED_PREFS_BACKGROUND_SERVICE = "ENABLE_BACKGROUND_SERVICE"
    private const val SHARED_PREFS_HAS_BEWARD = "HAS_BEWARD"
    private const val SHARED_PREFS_AUTO_START_BANNER = "auto_start_banner"
    private const val SHARED_PREFS_MAC_BEWARD = "MAC_BEWARD"
    private const val SHARED_PREFS_LAST_DEVICE_SYNC = "last_device_sync"


    private var mSharedPrefs: SharedPreferences? =
        PreferenceManager.getDefaultSharedPreferences(VoipLib.context)
    /**
     * One Editor is reused for every write, and each apply commits whatever has been put on it so
     * far.
     */
    private var mSharedPrefsEditor: SharedPreferences.Editor? = mSharedPrefs!!.edit()


    /**
     * Writes true only when the key is absent, so an earlier choice to disable calls is kept.
     */
    fun storeDefaultPrefs() {
        if (!mSharedPrefs!!.contains(SHARED_PREFS_ENABLE_CALLS))
            mSharedPrefsEditor!!.putBoolean(SHARED_PREFS_ENABLE_CALLS, true).apply()
    }


    /**
     * The account is deserialized again on every read. With no stored account,
     * SipAccount.deserialize receives an empty string.
     */
    val sipAccount: SipAccount?
        get() = SipAccount.deserialize(mSharedPrefs?.getString(SHARED_PREFS_SIP_ACCOUNT_KEY, ""))

    /**
     * True only when an account exists and both login and password are non-empty. A null account
     * or a null field gives false.
     */
    val isSipAccess: Boolean
        get() = sipAccount?.login?.isEmpty() == false && sipAccount?.password?.isEmpty() == false

    /**
     * Defaults to true when unset, matching storeDefaultPrefs.
     */
    var isVoipEnabled: Boolean
        get() = mSharedPrefs?.getBoolean(SHARED_PREFS_ENABLE_CALLS, true) ?: true
        set(isVoipEnabled) {
            mSharedPrefsEditor?.putBoolean(SHARED_PREFS_ENABLE_CALLS, isVoipEnabled)?.apply()
        }

    var isBackgroundServiceEnabled: Boolean
        get() = mSharedPrefs?.getBoolean(SHARED_PREFS_BACKGROUND_SERVICE, false) ?: false
        set(isServiceEnabled) {
            mSharedPrefsEditor?.putBoolean(SHARED_PREFS_BACKGROUND_SERVICE, isServiceEnabled)
                ?.apply()
        }

    var mac: String?
        get() = mSharedPrefs?.getString(SHARED_PREFS_MAC_BEWARD, null)
        set(mac) {
            mSharedPrefsEditor?.putString(SHARED_PREFS_MAC_BEWARD, mac)?.apply()
        }

    var lastDeviceSync: Long
        get() = mSharedPrefs?.getLong(SHARED_PREFS_LAST_DEVICE_SYNC, 0) ?: 0
        set(lastDeviceSync) {
            mSharedPrefsEditor?.putLong(
                SHARED_PREFS_LAST_DEVICE_SYNC,
                lastDeviceSync
            )?.apply()
        }

    fun isNeedShowOnboarding(): Boolean = mSharedPrefs!!.getBoolean(SHARED_PREFS_VOIP_ONBOARDING, false)

    fun storeVoipOnboarding(needShow: Boolean) {
        mSharedPrefsEditor!!.putBoolean(SHARED_PREFS_VOIP_ONBOARDING, needShow).apply()
    }


    /**
     * Passing null stores null, which SharedPreferences treats as removing the key, so sipAccount
     * then reads the empty default.
     */
    fun storeSipAccount(sipAccount: SipAccount?) {
        mSharedPrefsEditor!!
            .putString(SHARED_PREFS_SIP_ACCOUNT_KEY, sipAccount?.serialize()).apply()
    }

    fun storeHasBeward(hasBeward: Boolean) {
        mSharedPrefsEditor!!.putBoolean(SHARED_PREFS_HAS_BEWARD, hasBeward).apply()
    }


    fun hasBeward(): Boolean {
        return mSharedPrefs!!.getBoolean(SHARED_PREFS_HAS_BEWARD, false)
    }


    fun storeAutoStartNeedShow(needShow: Boolean)
    = mSharedPrefsEditor?.putBoolean(SHARED_PREFS_AUTO_START_BANNER, needShow)?.apply()

    /**
     * True only when hasBeward is set and the banner flag has not been stored as false. An unset
     * flag counts as true.
     */
    fun needAutoStartBanner(): Boolean {
        return hasBeward() && mSharedPrefs?.getBoolean(
            SHARED_PREFS_AUTO_START_BANNER, true
        ) ?: false
    }


    /**
     * Removes every key declared here and nothing else in the default preferences. Afterwards
     * isVoipEnabled reads true again and isBackgroundServiceEnabled reads false.
     */
    fun clear() {
        mSharedPrefsEditor!!.remove(SHARED_PREFS_SIP_ACCOUNT_KEY)
            .remove(SHARED_PREFS_ENABLE_CALLS)
            .remove(SHARED_PREFS_VOIP_ONBOARDING)
            .remove(SHARED_PREFS_BACKGROUND_SERVICE)
            .remove(SHARED_PREFS_HAS_BEWARD)
            .remove(SHARED_PREFS_AUTO_START_BANNER)
            .remove(SHARED_PREFS_MAC_BEWARD)
            .remove(SHARED_PREFS_LAST_DEVICE_SYNC)
            .apply()
    }
}
