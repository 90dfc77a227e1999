package net.calmelor.intercom.voip

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.FirebaseApp
import net.calmelor.intercom.AppTest
import net.calmelor.intercom.entrance.Entrance
import net.calmelor.voiplib.VoipLib
import net.calmelor.voiplib.models.SipAccount
import net.calmelor.voiplib.service.VoipService
import org.json.JSONObject
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.Factory
import org.linphone.core.RegistrationState
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File

/**
 * Base of the VoIP tests: a signed-in user, and Android's part in starting VoipService (the app
 * asks with startService; runServices creates the service on its first start and hands it each
 * start command, as Android does).
 */
abstract class VoipTest : AppTest() {
    private var service: ServiceController<VoipService>? = null

    /** The SIP core the app made (none before its first registration). */
    val core: Core? get() = Factory.instance().lastCreatedCore

    fun signIn() = Entrance.signIn()

    /** A stored account, as SipAccountTask leaves it. */
    fun storeSipAccount() = VoipLib.setSipAccount(SipAccount("a1b2c3d4e5f6", "secret", "sip.example", "5060"))

    /** Creates VoipService on its first start, hands it every start the app asked for, destroys it when it stopped itself. */
    internal fun runServices(): VoipService? {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className != VoipService::class.java.name) continue
            val controller = service ?: Robolectric.buildService(VoipService::class.java, intent).create().also { service = it }
            controller.withIntent(intent).startCommand(0, 1)
        }
        service?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); service = null } }
        return service?.get()
    }

    /** Runs the services until the SIP account is registered. */
    internal fun register(): VoipService {
        VoipLib.register()
        waitFor { runServices() != null && core?.defaultProxyConfig?.state == RegistrationState.Ok }
        return runServices()!!
    }

    /** The notification the app shows under this id, or null. */
    fun notification(id: Int): Notification? =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(id)

    /** The states VoipService broadcasts from now on. */
    fun states(): List<String> = mutableListOf<String>().also { states ->
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                states += intent.getStringExtra("com.calmelor.voip.VoipService.STATE")!!
            }
        }, IntentFilter("com.calmelor.voip.VoipService"))
    }

    /** An INVITE from the intercom with this MAC as its SIP user; delivered by the core's iterate timer. */
    fun incomingCall(name: String = "Front door", mac: String = "a1b2c3d4e5f6"): Call {
        val core = core!!
        return Call(core.createAddress("\"$name\" <sip:$mac@sip.example>"), mapOf("UUID" to "call-uuid")).also { core.receiveCall(it) }
    }

    /** The token Firebase keeps after it got one from Google Play services (which a test has not): no server is asked. */
    fun storePushToken(token: String) {
        val firebase = FirebaseApp.getInstance()
        val context = firebase.applicationContext
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toString()
        val now = System.currentTimeMillis()
        context.getSharedPreferences("com.google.android.gms.appid", 0).edit()
            .putString("|T|1000000000|*", JSONObject(mapOf("token" to token, "appVersion" to version, "timestamp" to now)).toString())
            .commit()
        File(context.filesDir, "PersistedInstallation.${firebase.persistenceKey}.json").writeText(JSONObject(mapOf(
            "Fid" to "fid-1", "Status" to 3, "AuthToken" to "fis-token", "RefreshToken" to "fis-refresh",
            "TokenCreationEpochInSecs" to now / 1000, "ExpiresInSecs" to 604800)).toString())
    }
}
