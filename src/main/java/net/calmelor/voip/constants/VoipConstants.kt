/*
 * Groups the keys, defaults and timings used by the VoIP code into nested objects: preference keys
 * and their defaults, call button timeouts, a device setting name and value, and status strings
 * for access blocking and its reasons. Every member is a compile-time constant, so its value is
 * inlined wherever it is used.
 */
package net.calmelor.voip.constants

class VoipConstants {

    object PrefsKeys {
        const val SIP_ACCOUNT_KEY = "SIP_ACCOUNT_KEY"
        const val LAST_DEVICE_SYNC = "last_device_sync"
        const val MAC_BEWARD = "MAC_BEWARD"
        const val HAS_BEWARD = "HAS_BEWARD"
        const val NEED_ONBOARDING = "voip_onboarding"
        const val AUTO_START_BANNER = "auto_start_banner"
        const val ENABLE_BACKGROUND_SERVICE = "ENABLE_BACKGROUND_SERVICE"
        const val ENABLE_CALLS = "ENABLE_CALLS"
    }

    object PrefsDefaults {
        /**
         * These defaults pair with the ENABLE_BACKGROUND_SERVICE and ENABLE_CALLS keys: background
         * off and calls on.
         */
        const val ENABLE_BACKGROUND_DEFAULT = false
        const val ENABLE_CALLS_DEFAULT = true
    }

    object CallKeys {
        /**
         * Both timeouts are in milliseconds: 1.5 s and 3 s.
         */
        const val ENTRANCE_BUTTON_DTMF_SET_SUCCESS_TIMEOUT = 1500L
        const val ENTRANCE_BUTTON_RESET_TO_DEFAULT_TIMEOUT = 3000L
        const val ENTRANCE_BUTTON_REMOTE_MAIN_RELAY_NUM = 1
    }

    object DeviceKeys {
        /**
         * "zen_mode" is the Android global setting for Do Not Disturb, and 1 is its priority-only
         * mode.
         */
        const val DND_MODE = "zen_mode"
        const val DND_PRIORITY_ONLY = 1
    }

    object BlockInfo {
        /**
         * The first four values are access states; the REASON_ values say why access is limited.
         */
        const val ACCESS_OK = "OK"
        const val ALL_BLOCKED = "ALL_BLOCKED"
        const val CALL_BLOCKED = "CALL_BLOCKED"
        const val VIDEO_BLOCKED = "VIDEO_BLOCKED"
        const val REASON_UNAVAILABLE = "UNAVAILABLE"
        const val REASON_PAYMENT = "PAYMENT"
        const val REASON_DAMAGE = "DAMAGE"
    }
}
