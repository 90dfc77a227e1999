/*
 * Classifies the active connection into a ConnectionType name: Wi-Fi by signal strength bucket,
 * cellular by radio technology, and anything else as null. On Android M and later the transport is
 * read from the active network's capabilities; on older versions it comes from the NetworkInfo
 * type. Both branches share getWiFiLevel and getMobileType for the final mapping.
 */
package net.calmelor.voiplib.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager

class ConnectivityUtils(private val context: Context) {

    companion object {
        /**
         * calculateSignalLevel splits RSSI into this many levels, 0 to 4; the three named
         * constants pick out levels 2, 3 and 4.
         */
        private const val WIFI_SIGNAL_LEVELS = 5
        private const val WIFI_SIGNAL_LEVEL_LOW = 2
        private const val WIFI_SIGNAL_LEVEL_GOOD = 3
        private const val WIFI_SIGNAL_LEVEL_HIGH = 4
    }

    fun connectionType(): String? {
        var result: String? = null
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Result stays null when there is no connectivity service, no active network, no
        // capabilities, or neither a Wi-Fi nor a cellular transport.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cm?.run {
                activeNetwork?.let { activeNetwork ->
                    getNetworkCapabilities(activeNetwork)?.let { nc ->
                        result = when {
                            nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                                getWiFiLevel()
                            }
                            nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                                // Capabilities carry no radio generation, so the subtype is read
                                // from the active NetworkInfo instead.
                                getMobileType(activeNetworkInfo!!.subtype)
                            }
                            else -> {
                                null
                            }
                        }
                    }
                }
            }
        } else {
            cm?.run {
                // A null NetworkInfo, or a type other than Wi-Fi or mobile, leaves the result
                // null.
                when (activeNetworkInfo?.type) {
                    ConnectivityManager.TYPE_WIFI -> {
                        result = getWiFiLevel()
                    }
                    ConnectivityManager.TYPE_MOBILE -> {
                        activeNetworkInfo?.subtype?.run {
                            result = getMobileType(this)
                        }
                    }
                }
            }
        }
        return result
    }

    private fun getWiFiLevel(): String? {
        val wifiManager = (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
        wifiManager?.run {
            connectionInfo!!.run {
                // Levels 0 and 1 fall through to WIFI_WEAK; for example, an RSSI that maps to
                // level 3 of 5 gives WIFI_GOOD.
                return when (WifiManager.calculateSignalLevel(rssi, WIFI_SIGNAL_LEVELS)) {
                    WIFI_SIGNAL_LEVEL_LOW -> ConnectionType.WIFI_LOW.name
                    WIFI_SIGNAL_LEVEL_GOOD -> ConnectionType.WIFI_GOOD.name
                    WIFI_SIGNAL_LEVEL_HIGH -> ConnectionType.WIFI_HIGH.name
                    else -> ConnectionType.WIFI_WEAK.name
                }
            }
        }
        // Reached only when the Wi-Fi service cannot be obtained.
        return null
    }

    /**
     * Sorts telephony subtypes into slow, fast and high speed classes; any code not listed here,
     * such as NETWORK_TYPE_UNKNOWN, returns UNKNOWN.
     */
    private fun getMobileType(subType: Int): String {
        return when (subType) {
            TelephonyManager.NETWORK_TYPE_GPRS,//1
            TelephonyManager.NETWORK_TYPE_EDGE,//2
            TelephonyManager.NETWORK_TYPE_IDEN,//11
            TelephonyManager.NETWORK_TYPE_CDMA,//4
            TelephonyManager.NETWORK_TYPE_1xRTT,//7
            TelephonyManager.NETWORK_TYPE_GSM -> {//16
                ConnectionType.MOBILE_SLOW.name
            }
            TelephonyManager.NETWORK_TYPE_HSDPA,//8
            TelephonyManager.NETWORK_TYPE_HSPA,//10
            TelephonyManager.NETWORK_TYPE_UMTS,//3
            TelephonyManager.NETWORK_TYPE_EVDO_0,//5
            TelephonyManager.NETWORK_TYPE_EVDO_A,//6
            TelephonyManager.NETWORK_TYPE_HSUPA,//9
            TelephonyManager.NETWORK_TYPE_EHRPD,//14
            TelephonyManager.NETWORK_TYPE_TD_SCDMA -> {//17
                ConnectionType.MOBILE_FAST.name
            }
            TelephonyManager.NETWORK_TYPE_EVDO_B,//12
            TelephonyManager.NETWORK_TYPE_HSPAP,//15
            TelephonyManager.NETWORK_TYPE_LTE,//13
            TelephonyManager.NETWORK_TYPE_IWLAN -> {//18
                ConnectionType.MOBILE_HIGH.name
            }
            else -> ConnectionType.UNKNOWN.name
        }
    }
}
