/*
 * Static entry point to the VoIP library. The host app calls init once to hand over its context,
 * settings and logger. After that, push payloads, the SIP account and register or unregister
 * requests are passed on to the push manager, the preferences store and VoipManager. The three
 * properties are lateinit, so reading any of them before init throws.
 */
package net.calmelor.voiplib

import android.content.Context
import android.os.Bundle
import net.calmelor.voiplib.init.AppSettings
import net.calmelor.voiplib.init.VoipLogsEvents
import net.calmelor.voiplib.models.SipAccount
import net.calmelor.voiplib.notifications.VoipPushManager
import net.calmelor.voiplib.preferences.VoipPreferences
import net.calmelor.voiplib.service.VoipManager
import net.calmelor.voiplib.utils.initTrueTime

open class VoipLib {
    companion object {
        lateinit var context: Context
        lateinit var logger: VoipLogsEvents
        lateinit var appSettings: AppSettings

        @JvmStatic
        fun init(context: Context, appSettings: AppSettings, logger: VoipLogsEvents) {
            this.context = context
            this.logger = logger
            this.appSettings = appSettings

            // Defaults are stored first, then time setup runs, and finally the shared lifecycle
            // mediator starts observing the process.
            VoipPreferences.storeDefaultPrefs()
            initTimber()
            initTrueTime()
            LifecycleMediator.instance().addObserver()
        }

        private fun initTimber() {}

        /**
         * Each push creates a new VoipPushManager, and no manager is kept between calls.
         */
        fun handleVoipPush(data: Bundle) {
            VoipPushManager().handleDataNotification(data)
        }

        fun handleBackgroundPush(data: Bundle) {
            VoipPushManager().handleBackgroundSettings(data)
        }

        fun setSipAccount(sipAccount: SipAccount?) {
            VoipPreferences.storeSipAccount(sipAccount)
        }

        fun register() {
            VoipManager.handleAction("REGISTER")
        }

        fun unregister() {
            VoipManager.handleAction("UNREGISTER")
        }

        fun clear() {
            // Sends UNREGISTER first and only then erases the stored preferences.
            unregister()
            VoipPreferences.clear()
        }
    }
}
