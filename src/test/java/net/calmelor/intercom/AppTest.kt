package net.calmelor.intercom

import android.os.Looper
import androidx.preference.PreferenceManager
import com.karumi.dexter.Dexter
import com.taldador.auth.AuthStateManager
import com.taldador.auth.OAuthIpAuthenticator
import com.taldador.auth.OAuthManager
import org.junit.After
import org.junit.Before
import net.calmelor.voiplib.preferences.VoipPreferences
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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

    /** VoipPreferences, a Kotlin object, keeps the preferences of the first application it saw. */
    @Before
    fun rebindVoipPreferences() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        for ((name, value) in listOf("mSharedPrefs" to prefs, "mSharedPrefsEditor" to prefs.edit())) {
            VoipPreferences::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
    }

    @After
    fun dropSingletons() {
        for (cls in SINGLETONS) {
            cls.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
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

    companion object {
        val SINGLETONS = listOf(OAuthManager::class.java, OAuthIpAuthenticator::class.java, AuthStateManager::class.java, Dexter::class.java)
    }
}
