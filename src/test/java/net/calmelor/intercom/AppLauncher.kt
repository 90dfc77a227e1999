package net.calmelor.intercom

import android.app.Activity
import android.content.Intent
import android.os.Looper
import net.calmelor.intercom.entrance.Entrance
import net.calmelor.intercom.ui.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android does (MainApplication, then the launcher SplashActivity), follows the
 * screens it opens, and prints the one it reaches with its visible texts. Run by start.sh.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        while (true) {
            var next: Intent? = null
            for (i in 0 until 100) {
                shadowOf(Looper.getMainLooper()).idle()
                next = shadowOf(activity).nextStartedActivity
                if (next != null) break
                Thread.sleep(50)
            }
            val target = next?.component ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(target.className) as Class<Activity>
            activity = Robolectric.buildActivity(cls, next).setup().get()
        }
        shadowOf(Looper.getMainLooper()).idle()
        println("Screen: " + activity.javaClass.name)
        Entrance.texts(activity.window.decorView).filter { it.isNotBlank() }.forEach { println("  $it") }
    }
}
