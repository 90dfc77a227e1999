/*
 * Tests run the app in television UI mode, where MainActivity hands off to TvMainActivity, a
 * leanback guided step screen. Setup signs in, sets the mode and scripts the entrance list and the
 * opening of e1. home() waits until the first entrance's address is shown, then returns the
 * activity with its only guided step fragment. The tests click action rows by position: 0 opens
 * the door, 1 expands the settings whose sub actions turn calls off or sign out, and 2 opens the
 * live view.
 */
package net.calmelor.intercom.entrance

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.widget.ImageButton
import android.widget.TextView
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.preference.PreferenceManager
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import net.calmelor.intercom.AppTest
import net.calmelor.intercom.R
import net.calmelor.intercom.TestServer
import net.calmelor.intercom.entrance.Entrance.json
import net.calmelor.intercom.login.LoginActivity
import net.calmelor.intercom.main.MainActivity
import net.calmelor.intercom.tv.TvFullscreenActivity
import net.calmelor.intercom.tv.TvMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class TvTest : AppTest() {
    @Before
    fun onATv() {
        Entrance.signIn()
        // The mode is set before any activity is built so MainActivity already sees a TV at
        // launch.
        shadowOf(app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        TestServer.answer("GET /api/entrances", 200, Entrance.list(json("e1", "Front"), json("e2", "Back")))
        TestServer.answer("POST /api/open/e1", 204)
    }

    private fun home(): Pair<TvMainActivity, GuidedStepSupportFragment> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tv = Robolectric.buildActivity(TvMainActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The guidance text is filled in only after the list loads; "Front street" belongs to the
        // first entrance, e1.
        waitFor { tv.findViewById<TextView>(R.id.guidance_description)?.text == "Front street" }
        // single() fails if the screen holds no guided step fragment or more than one.
        return tv to tv.supportFragmentManager.fragments.filterIsInstance<GuidedStepSupportFragment>().single()
    }

    private fun GuidedStepSupportFragment.setting(position: Int) {
        // A sub action list opened by an earlier call must close first, so each call starts from
        // the collapsed settings row.
        waitFor { !guidedActionsStylist.isSubActionsExpanded }
        getActionItemView(1).performClick()
        // A view holder for the position exists only after the grid has laid out that item, hence
        // the second condition.
        waitFor { guidedActionsStylist.isSubActionsExpanded && guidedActionsStylist.subActionsGridView.findViewHolderForAdapterPosition(position) != null }
        guidedActionsStylist.subActionsGridView.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun theTvHomeOpensTheFirstEntranceTurnsCallsOffAndSignsOut() {
        val (tv, step) = home()

        step.getActionItemView(0).performClick()
        // Row 0's title turns into "Opened" only after the open request has been answered.
        waitFor { step.getActionItemView(0).findViewById<TextView>(R.id.guidedactions_item_title).text == "Opened" }
        assertEquals(1, TestServer.requests("POST /api/open/e1").size)

        step.setting(1)
        // The default passed is true, so reading false proves the setting actually wrote the
        // preference.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ENABLE_CALLS", true))

        step.setting(2)
        assertEquals(LoginActivity::class.java.name, shadowOf(tv).nextStartedActivity.component!!.className)
        assertTrue(app.authUser.isGuest)
    }

    @Test
    fun theTvLiveViewPlaysTheEntranceAndOpensItsDoor() {
        // The live screen loads the entrance by id, so this answer must exist before the screen is
        // opened.
        TestServer.answer("GET /api/entrances/e1", 200, json("e1", "Front"))
        val (tv, step) = home()
        step.getActionItemView(2).performClick()
        val live = Robolectric.buildActivity(TvFullscreenActivity::class.java, shadowOf(tv).nextStartedActivity).setup().get()
        // The safe call covers the player view not existing yet while the activity is still being
        // set up.
        waitFor { live.findViewById<StandardGSYVideoPlayer>(R.id.videoPlayer)?.isInPlayingState == true }

        live.findViewById<ImageButton>(R.id.buttonOpen).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "The door is open" }
        assertEquals("The door is open", ShadowToast.getTextOfLatestToast())
        assertEquals(1, TestServer.requests("POST /api/open/e1").size)
    }
}
