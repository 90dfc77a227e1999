/*
 * One test checks the banner flow: when the server answers should-show-banner with true,
 * MainActivity starts LkappActivity, whose link opens a store page through ACTION_VIEW and whose
 * close button finishes it.
 */
package net.calmelor.intercom.entrance

import android.content.Intent
import android.view.View
import net.calmelor.intercom.AppTest
import net.calmelor.intercom.R
import net.calmelor.intercom.TestServer
import net.calmelor.intercom.main.MainActivity
import net.calmelor.intercom.main.lkapp.LkappActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PartnerBannerTest : AppTest() {
    @Test
    fun theServerAsksForTheBannerWhichLeadsToThePartnerAppsStorePageAndCloses() {
        Entrance.signIn()
        TestServer.answer("GET /api/should-show-banner", 200, "{\"result\":true}")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The activity is started only after the network answer, so it is peeked without being
        // consumed until it appears, then taken below.
        waitFor { shadowOf(main).peekNextStartedActivity()?.component?.className == LkappActivity::class.java.name }
        val next = shadowOf(main).nextStartedActivity
        assertEquals(LkappActivity::class.java.name, next.component!!.className)

        val banner = Robolectric.buildActivity(LkappActivity::class.java, next).setup().get()
        banner.findViewById<View>(R.id.routToLkapp).performClick()
        val store = shadowOf(banner).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // The whole URL is compared, so a change to the package or language parameter fails the
        // test.
        assertEquals("https://play.google.com/store/apps/details?id=com.calmelor.lk&hl=ru", store.dataString)

        banner.findViewById<View>(R.id.tvClose).performClick()
        assertTrue(banner.isFinishing)
    }
}
