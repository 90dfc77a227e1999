/*
 * Base activity that watches network changes, but only while VoIP is configured and enabled in
 * VoipPreferences. onCreate registers either a NetworkCallback on Lollipop and later, or a
 * CONNECTIVITY_ACTION receiver on the application context on older versions. onDestroy undoes
 * whichever was registered, except that it leaves the NetworkCallback in place when the background
 * service setting is on, so network updates keep arriving after the activity is gone.
 */
package net.calmelor.voiplib.ui

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import net.calmelor.voiplib.network.ConnectivityChangeReceiver
import net.calmelor.voiplib.network.NetworkCallback
import net.calmelor.voiplib.preferences.VoipPreferences

/**
 * Базовая активити для обработки статусов сети
 */

abstract class VoipMainActivity : AppCompatActivity() {

    private val TAG = VoipMainActivity::class.java.simpleName

    private var cChangeReceiver: ConnectivityChangeReceiver? = null

    private var connectivityManager: ConnectivityManager? = null

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Регистрация оповещения о смене подключения
     * Начиная с Lollipop используется объект NetworkCallback
     * В более ранних версиях используется системный BroadcastReceiver
     */
    private fun registerNetworkCallBack() {
        // If either preference is false, nothing is registered, and onDestroy then finds both the
        // manager and the receiver null and does nothing.
        if (VoipPreferences.hasBeward() && VoipPreferences.isVoipEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                connectivityManager =
                    applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                networkCallback = NetworkCallback()
                val builder = NetworkRequest.Builder()
                // Transport types in a request are alternatives, so a network matches when it has
                // internet capability and any one of cellular, Wi-Fi or VPN.
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                builder.addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                connectivityManager?.let {
                    it.registerNetworkCallback(builder.build(), networkCallback!!)
                }
            } else {
                val filter = IntentFilter().apply {
                    addAction(ConnectivityManager.CONNECTIVITY_ACTION)
                }
                cChangeReceiver = ConnectivityChangeReceiver()
                application.registerReceiver(cChangeReceiver, filter)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerNetworkCallBack()
    }

    override fun onDestroy() {
        // Any exception thrown while unregistering is ignored, so super.onDestroy still runs.
        try {
            // The background service preference is read at destroy time, not at registration, so
            // its value at this moment decides whether the callback survives the activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && connectivityManager != null && !VoipPreferences.isBackgroundServiceEnabled) {
                connectivityManager?.let {
                    it.unregisterNetworkCallback(networkCallback!!)
                }
                connectivityManager = null
            } else if (cChangeReceiver != null) {
                // the receiver was registered on the application context
                application.unregisterReceiver(cChangeReceiver)
            }
        } catch (_: Exception) {
        }
        super.onDestroy()
    }
}
