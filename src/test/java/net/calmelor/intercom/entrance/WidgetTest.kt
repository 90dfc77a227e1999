/*
 * Tests place AppWidget instances through the shadow AppWidgetManager, with HomeScreenShadow
 * installed, and read widget texts through Entrance.texts. With one entrance chosen, clicking one
 * widget's button must send a single open request, and every widget must then show "Opened". With
 * nothing chosen, the widget loads the list itself and shows the server's errors. Its error button
 * retries until a 200 answer fills in the row.
 */
package net.calmelor.intercom.entrance

import android.appwidget.AppWidgetManager
import android.widget.Button
import net.calmelor.intercom.AppTest
import net.calmelor.intercom.R
import net.calmelor.intercom.TestServer
import net.calmelor.intercom.commoncode.models.TdApi.Entrances
import net.calmelor.intercom.entrance.Entrance.json
import net.calmelor.intercom.entrance.Entrance.texts
import net.calmelor.intercom.extensions.AppWidget
import net.calmelor.intercom.preferences.ExtensionsPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(shadows = [HomeScreenShadow::class])
class WidgetTest : AppTest() {
    /**
     * A getter, so each use fetches the shadow of the current AppWidgetManager instance.
     */
    private val home get() = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * Id of the widget that shown() reads; each test assigns it before reading.
     */
    private var widget = 0
    private fun shown() = texts(home.getViewFor(widget))

    @Before
    fun signIn() {
        Entrance.signIn()
        // Views are recreated on every update, so getViewFor returns views built from the newest
        // RemoteViews.
        home.setAlwaysRecreateViewsDuringUpdate(true)
    }

    @Test
    fun aWidgetButtonOpensItsDoorAndTheWidgetsKeepTheirRows() {
        ExtensionsPreferences(app, ExtensionsPreferences.WIDGET).addEntrance(Entrances.deserialize(json("e1", "Front")).serialize())
        TestServer.answer("POST /api/open/e1", 204)
        val widgets = home.createWidgets(AppWidget::class.java, R.layout.widget, 2)
        for (id in widgets) assertTrue(texts(home.getViewFor(id)).containsAll(listOf("Front", "Front street", "Open")))

        widget = widgets[0]
        home.getViewFor(widget).findViewById<Button>(R.id.entrance_button1).performClick()
        waitFor { shown().contains("Opened") }

        assertEquals(1, TestServer.requests("POST /api/open/e1").size)
        // Both widgets are checked, not only the clicked one, so the update must reach every
        // placed widget.
        for (id in widgets) assertTrue(texts(home.getViewFor(id)).containsAll(listOf("Front", "Front street", "Opened")))
    }

    @Test
    fun withNothingChosenItLoadsTheEntrancesTellsItsErrorsAndRefreshes() {
        // Each status maps to its own message: 401 shows "Sign in to the app", and 500 later shows
        // "Could not load the entrances".
        TestServer.answer("GET /api/entrances", 401)
        widget = home.createWidget(AppWidget::class.java, R.layout.widget)
        waitFor { shown().contains("Sign in to the app") }
        assertTrue(shown().contains("Sign in to the app"))

        // The answer is replaced before the click so the retry meets the new status.
        TestServer.answer("GET /api/entrances", 500)
        home.getViewFor(widget).findViewById<Button>(R.id.error_button).performClick()
        waitFor { shown().contains("Could not load the entrances") }
        assertTrue(shown().contains("Could not load the entrances"))

        TestServer.answer("GET /api/entrances", 200, Entrance.list(json("e1", "Front")))
        home.getViewFor(widget).findViewById<Button>(R.id.error_button).performClick()
        waitFor { shown().contains("Front") }
        assertTrue(shown().containsAll(listOf("Front", "Front street", "Open")))
    }
}
