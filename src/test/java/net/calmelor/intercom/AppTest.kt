package net.calmelor.intercom

import android.app.QueuedWork
import android.os.Looper
import android.preference.PreferenceManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.karumi.dexter.Dexter
import com.taldador.auth.AuthStateManager
import com.taldador.auth.OAuthIpAuthenticator
import com.taldador.auth.OAuthManager
import net.calmelor.voiplib.linphone.LinphoneMiniManager
import net.calmelor.voiplib.preferences.VoipPreferences
import net.calmelor.voiplib.service.VoipManager
import net.calmelor.voiplib.service.VoipService
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.linphone.core.Factory
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Base of the app's tests: the app as Android starts it (MainApplication) against TestServer. The
 * app's singletons keep the first context they see, which a process never changes; tests get a new
 * application each, so they are dropped after every test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication

    @Before
    fun startServer() {
        TestServer.reset()
    }

    /**
     * VoipPreferences, a Kotlin object, keeps the preferences of the first application it saw: it is
     * given this one's, with the default VoipLib.init wrote.
     */
    @Before
    fun rebindVoipPreferences() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        for ((name, value) in listOf("mSharedPrefs" to prefs, "mSharedPrefsEditor" to prefs.edit())) {
            VoipPreferences::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        VoipPreferences.storeDefaultPrefs()
    }

    @After
    fun dropSingletons() {
        for (cls in SINGLETONS) {
            cls.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        for (reset in RESETS) reset()
    }

    /** Runs the main looper until the condition holds or ten seconds pass. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The fragments under this manager, their children's included. */
    fun FragmentManager.all(): List<Fragment> = fragments.flatMap { listOf(it) + it.childFragmentManager.all() }

    companion object {
        val SINGLETONS = listOf(OAuthManager::class.java, OAuthIpAuthenticator::class.java, AuthStateManager::class.java, Dexter::class.java)

        /**
         * State held elsewhere: the SIP manager with its timer and the core the stand-in gives tests, the VoIP service,
         * VoipManager's timer, Firebase's apps, LocalBroadcastManager with the receivers of earlier tests, background loopers' work.
         */
        val RESETS = listOf<() -> Unit>(
            {
                LinphoneMiniManager.instance?.destroy()
                LinphoneMiniManager.instance = null
                Factory::class.java.getDeclaredField("lastCreatedCore").apply { isAccessible = true }.set(Factory.instance(), null)
            },
            { VoipService::class.java.getDeclaredField("sharedInstance").apply { isAccessible = true }.set(null, null) },
            { VoipManager.cancelAwaitingCallTimer() },
            { FirebaseInstanceId.clearInstancesForTest(); FirebaseApp.clearInstancesForTest() },
            { LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null) },
            // Work left on background loopers (preference writes, the dispatch queue) runs while this test's application
            // stands, not while the next test's is being made.
            { QueuedWork.waitToFinish(); ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() } },
        )
    }
}
