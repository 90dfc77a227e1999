/*
 * Presenter for the settings view: its init block registers itself with the view, and start() asks
 * the view to render settings and check the permission switch. Preference changes come in through
 * onChangedSetting and go by key to one private helper per setting. Each helper does nothing while
 * the view is inactive. logout() ends the user session, unregisters VoIP, clears both preference
 * stores, and only then asks an active view for the login screen.
 */
package net.calmelor.intercom.settings

import android.content.SharedPreferences
import android.util.Log

import com.google.android.gms.common.internal.Preconditions

import net.calmelor.intercom.MainApplication
import net.calmelor.intercom.commoncode.analytics.AppAnalyticTracker
import net.calmelor.intercom.preferences.Preferences
import net.calmelor.voiplib.VoipLib
import net.calmelor.voiplib.preferences.VoipPreferences
import net.calmelor.voiplib.service.VoipManager

class SettingsPresenter(private val mView: SettingsContract.View): SettingsContract.Presenter {

    private val TAG = SettingsPresenter::class.java.simpleName

    init {
        Preconditions.checkNotNull(mView, "view cannot be null!")
        // The view gets its presenter reference here, during construction, before any other
        // presenter method can run.
        mView.setPresenter(this)
    }

    override fun loadSettings() {
        mView.showSettings()
        mView.checkPermissionsSwitch()
    }

    /**
     * Only the service key reaches setServiceMode. A non-boolean value stored under it makes
     * getBoolean throw ClassCastException, which is only logged. The key is null when the
     * preferences are cleared.
     */
    override fun onChangedSetting(sharedPreferences: SharedPreferences, key: String?) {
        when (key) {
            "ENABLE_CALLS" -> setCallsMode(sharedPreferences.getBoolean(key, true))
            "ENABLE_BACKGROUND_SERVICE" -> {
                try {
                    setServiceMode(sharedPreferences.getBoolean(key,false))
                } catch (e: ClassCastException){
                    Log.e(TAG, "Shared pref error: ", e)
                }
            }
            "ENABLE_PERMISSIONS" -> setPermissions(sharedPreferences.getBoolean(key, false))
        }
    }

    private fun setServiceMode(active: Boolean){
        // A change that arrives while the view is inactive is dropped, so the restart below does
        // not run for it.
        if (mView.isActive){
            if (active){
                mView.enableServicePref()
            }
            // The service is restarted for both true and false; only enabling also asks the view
            // to enable the service preference.
            VoipManager.handleAction("ACTION_SERVICE_RESTART")
        }
    }

    private fun setCallsMode(active: Boolean){
        if (mView.isActive){
            if (active) {
                VoipLib.register()
                AppAnalyticTracker.instance(MainApplication.instance).trackAction("settings", "enable calls")
            } else {
                // Turning calls off also turns the background-service setting off through the
                // view, before VoIP is unregistered.
                mView.disableBackgroundService()
                VoipLib.unregister()
                AppAnalyticTracker.instance(MainApplication.instance).trackAction("settings", "disable calls")
            }
        }
    }

    private fun setPermissions(active: Boolean){
        if (mView.isActive){
            if (active) {
                mView.enablePermissions()
            } else {
                mView.disablePermissions()
            }
        }
    }

    override fun logout() {
        // Session, VoIP registration and both preference stores are cleared even when the view is
        // inactive; only the navigation depends on isActive.
        MainApplication.instance.authUser.logout()
        VoipLib.unregister()
        VoipPreferences.clear()
        Preferences.instance().clear()
        if (mView.isActive) {
            mView.showLoginScreen()
        }
    }

    override fun start() {
        loadSettings()
    }
}
