package net.calmelor.voiplib.utils

/**
 * Connection quality names that ConnectivityUtils reports.
 */
enum class ConnectionType {
    WIFI_WEAK, WIFI_LOW, WIFI_GOOD, WIFI_HIGH, MOBILE_SLOW, MOBILE_FAST, MOBILE_HIGH, UNKNOWN
}
