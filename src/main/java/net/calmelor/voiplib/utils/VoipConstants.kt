/*
 * Groups the library's constant strings and numbers into nested objects by purpose: system setting
 * names, preference keys, call timings, access-block states and, in the companion, call media and
 * status codes, error tags, fragment tags and vendor strings. Every value is a compile-time
 * constant, so it is inlined where it is used, and Java sees the companion values as static fields
 * of VoipConstants itself.
 */
package net.calmelor.voiplib.utils

class VoipConstants {

    object DeviceKeys {
        /**
         * Settings.Global key that Utils.isDndEnabled reads below API 23.
         */
        const val DND_MODE = "zen_mode"
    }

    object PrefsKeys {
        const val ENABLE_BACKGROUND_SERVICE: String = "ENABLE_BACKGROUND_SERVICE"
        const val LAST_DEVICE_SYNC: String = "last_device_sync"
        const val SIP_ACCOUNT_KEY = "SIP_ACCOUNT_KEY"
        const val NEED_ONBOARDING: String = "voip_onboarding"
        const val HAS_BEWARD: String = "HAS_BEWARD"
        const val MAC_BEWARD: String = "MAC_BEWARD"
        // Баннер с перечнем функций, доступных в приложении
        const val AUTO_START_BANNER: String = "auto_start_banner"
        // Общий флаг разрешения взаимодействия с приложением, при true разрешены все типы звонков
        const val ENABLE_CALLS: String = "ENABLE_CALLS"
        /**
         * Default paired with ENABLE_CALLS; true matches the case the comment above describes,
         * where all call types are allowed.
         */
        const val ENABLE_CALLS_DEFAULT: Boolean = true
    }

    object CallKeys {
        //  Время срабатывания триггера реле-замка в миллисекундах
        const val ENTRANCE_BUTTON_DTMF_SET_SUCCESS_TIMEOUT: Long = 1_500
        /**
         * At 3_000 this is twice the success timeout above.
         */
        const val ENTRANCE_BUTTON_RESET_TO_DEFAULT_TIMEOUT: Long = 3_000
        const val ENTRANCE_BUTTON_REMOTE_MAIN_RELAY_NUM = 1
    }

    /**
     * The first four values name an access state, and the REASON_ values form a separate group of
     * reasons.
     */
    object BlockInfo {
        const val ACCESS_OK = "OK"
        const val CALL_BLOCKED = "CALL_BLOCKED"
        const val VIDEO_BLOCKED = "VIDEO_BLOCKED"
        const val ALL_BLOCKED = "ALL_BLOCKED"
        const val REASON_PAYMENT = "PAYMENT"
        const val REASON_DAMAGE = "DAMAGE"
        const val REASON_UNAVAILABLE = "UNAVAILABLE"
    }

    companion object {
        /**
         * Media codes and status codes both start at 1, so an Int such as 1 means image or
         * connected depending on which group the caller checks against.
         */
        const val CALL_MEDIA_IMAGE = 1
        const val CALL_MEDIA_VIDEO = 2

        /**
         * Status codes run from 1 to 6 with no gaps or repeats, so each value maps to exactly one
         * status.
         */
        const val CALL_STATUS_CONNECTED = 1
        const val CALL_STATUS_INCOMING = 2
        const val CALL_STATUS_RELEASED = 3
        const val CALL_STATUS_OUTGOING = 4
        const val CALL_STATUS_LOAD_SUCCESS = 5
        const val CALL_STATUS_LOAD_FAIL = 6

        const val HTTP_ERROR = "http_error"
        const val INVITE_ERROR_1 = "error_1"
        const val INVITE_ERROR_2 = "error_2"
        const val INVITE_ERROR_3 = "error_3"
        const val INVITE_ERROR_4 = "error_4"

        const val INTERCOM_OPEN_FROM_WIDGET = "widget"
        const val INTERCOM_OPEN_FROM_APP = "app"
        const val INTERCOM_OPEN_FROM_NOTIFICATION = "notification"

        const val LIST_FRAGMENT = "list_fragment"
        const val LIST_MAIN_FRAGMENT = "list_main_fragment"
        const val DETAIL_FRAGMENT = "detail_fragment"
        const val PLAYER_FRAGMENT = "player_fragment"
        const val SETTINGS_FRAGMENT = "settings_fragment"
        const val SETTINGS_LIST_FRAGMENT = "setting_list_fragment"
        const val VOIP_SETTINGS_FRAGMENT = "voip_settings_fragment"

        const val SOUND_NAME = "domofon_open"

        const val ACCEPT_FROM_NOTIFICATION_KEY = "accept_from_notification"

        /**
         * The remaining values hold a vendor name plus package, activity-class and action strings
         * tied to that vendor.
         */
        const val XIAOMI_DEVICE = "Xiaomi"
        const val MIUI_SECURITY_PACKAGE = "com.miui.securitycenter"

        const val MIUI_PACKAGE_NAME = "package_name"
        const val MIUI_PACKAGE_LABEL = "package_label"
        const val MIUI_APP_SETTING = "com.miui.appmanager.ApplicationsDetailsActivity"

        const val MIUI_PERM_INTENT = "miui.intent.action.APP_PERM_EDITOR"
        const val MIUI_PERM_PACKAGE = "extra_pkgname"
        const val MIUI_PERM_UID = "extra_package_uid"
    }
}
