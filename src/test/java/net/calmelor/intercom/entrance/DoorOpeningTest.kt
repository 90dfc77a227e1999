/*
 * Checks opening a door from the main screen. The big card button for e1 and a row button for e2
 * each POST to the open endpoint. The button then swaps to a success or error background and a
 * toast appears. Once the button is enabled again, it goes back to its default background. Before
 * each test the user is signed in, two entrances are cached, and every MediaPlayer the app creates
 * is recorded, so the door sound can be found by its resource.
 */
package net.calmelor.intercom.entrance

import android.content.Context
import android.os.Vibrator
import android.widget.ImageButton
import android.widget.ListView
import net.calmelor.intercom.AppTest
import net.calmelor.intercom.R
import net.calmelor.intercom.TestServer
import net.calmelor.intercom.entrance.Entrance.json
import net.calmelor.intercom.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

class DoorOpeningTest : AppTest() {
    /**
     * Shadows of every MediaPlayer the app creates, collected by the create listener set in
     * start().
     */
    private val sounds = mutableListOf<ShadowMediaPlayer>()

    @Before
    fun start() {
        Entrance.signIn()
        Entrance.cache(json("e1", "Front"), json("e2", "Back"))
        TestServer.answer("GET /api/entrances/e1/rtsp", 200, "[]")
        // Every media source reports a 500 ms duration and no preparation delay, so the sound can
        // reach the started state.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> sounds += shadow }
    }

    /**
     * The drawable resource the background was created from, for comparing with R.drawable ids.
     */
    private fun ImageButton.background() = shadowOf(background).createdFromResId

    @Test
    fun theCardButtonOpensTheDoorWithSoundVibrationAndToast() {
        TestServer.answer("POST /api/open/e1", 204)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { activity.findViewById<ImageButton>(R.id.mainEntranceBtn) != null }
        val button = activity.findViewById<ImageButton>(R.id.mainEntranceBtn)

        button.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("The door is open", ShadowToast.getTextOfLatestToast())
        // Right after the answer, the card shows the success background.
        assertEquals(R.drawable.open_button_big_success_with_shadow, button.background())
        assertEquals(1, TestServer.requests("POST /api/open/e1").size)
        assertTrue(shadowOf(activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating)
        assertTrue(sounds.any { it.sourceResId == R.raw.domofon_open && it.state == ShadowMediaPlayer.State.STARTED })
        // The button comes back enabled with its default background, so the success look only
        // lasts a while.
        waitFor { button.isEnabled }
        assertEquals(R.drawable.open_button_big_default_with_shadow, button.background())
    }

    @Test
    fun aRefusalIsToldWithItsCodeOnAListRow() {
        TestServer.answer("POST /api/open/e2", 403)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.list_view)
        // Waits until the adapter holds at least one row besides headers and footers. The first
        // such row is e2, with e1 shown as the card.
        waitFor { list.adapter.count > list.headerViewsCount + list.footerViewsCount }
        // The row is built by calling getView directly instead of being taken from the laid-out
        // list.
        val button = list.adapter.getView(list.headerViewsCount, null, list).findViewById<ImageButton>(R.id.entranceOpenBtn)

        button.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }

        // The toast carries the HTTP status of the refusal.
        assertEquals("The door could not be opened (code 403)", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.open_button_error_with_shadow, button.background())
        waitFor { button.isEnabled }
        assertEquals(R.drawable.open_button_with_shadow, button.background())
    }
}
