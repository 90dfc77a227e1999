/*
 * Robolectric tests that drive MainActivity's settings tab and check what each control sends to
 * VoipService, stores in preferences, shows in a dialog or starts as an activity. openSettings
 * must run first in each test: it stores the signed-in state and leaves the activity controller in
 * main, which the dialog, Dexter and started-activity checks read afterwards. Android never starts
 * VoipService here. voipActions drains the started-service queue, and the tests hand chosen
 * intents to the controller in voip themselves, with rising start ids. JUnit makes a fresh
 * instance per test, so voip stays null unless startVoipService ran.
 */
package net.calmelor.intercom.settings

import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.RECORD_AUDIO
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.karumi.dexter.DexterActivity
import net.calmelor.intercom.AppTest
import net.calmelor.intercom.R
import net.calmelor.intercom.XiaomiActivity
import net.calmelor.intercom.commoncode.models.TdApi.Auth
import net.calmelor.intercom.login.LoginActivity
import net.calmelor.intercom.main.MainActivity
import net.calmelor.intercom.preferences.Preferences
import net.calmelor.intercom.utils.Utils
import net.calmelor.voiplib.VoipLib
import net.calmelor.voiplib.models.SipAccount
import net.calmelor.voiplib.preferences.VoipPreferences
import net.calmelor.voiplib.service.VoipService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog

/** A signed-in user with a SIP account on MainActivity's settings tab, as the bottom bar opens it. */
class SettingsTest : AppTest() {
    /**
     * Set by openSettings; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var main: ActivityController<MainActivity>
    private var voip: ServiceController<VoipService>? = null

    /**
     * Each pair is written as a boolean into the default shared preferences before the activity
     * exists, so the screen opens with those values; with no pairs nothing is written. The !!
     * fails the test when clicking the settings item added no fragment tagged "3".
     */
    private fun openSettings(vararg stored: Pair<String, Boolean>): View {
        app.authUser.storeAuth(Auth().apply { TOKEN = "token"; ACCESS_END = "2099-01-01 00:00:00" })
        VoipLib.setSipAccount(SipAccount("1001", "secret", "sip.test", "5060"))
        // commit writes synchronously, so nothing is still pending when MainActivity is built on
        // the next line.
        PreferenceManager.getDefaultSharedPreferences(app).edit().apply { stored.forEach { putBoolean(it.first, it.second) } }.commit()
        // setup runs the whole start-up through resume, which sends the REGISTER that
        // startVoipService picks up.
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<View>(R.id.settings).performClick()
        return main.get().supportFragmentManager.findFragmentByTag("3")!!.requireView()
    }

    /** The actions sent to VoipService since the last look. */
    private fun voipActions(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == VoipService::class.java.name }.toList()

    /** Android starts VoipService with the REGISTER that MainActivity sent on resume. */
    private fun startVoipService() {
        // single fails unless exactly one VoipService start is waiting, so it also checks that
        // opening the screen sent no other action. Start id 1 is the first of the ids the tests
        // count up; 2 and 3 follow later.
        voip = Robolectric.buildService(VoipService::class.java, voipActions().single()).create().startCommand(0, 1)
    }

    /**
     * The cast fails the test if the newest dialog is not an AppCompat AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Reads AppCompat's own title view; the !! throws for a dialog without one.
     */
    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    private fun AlertDialog.click(which: Int) {
        getButton(which).performClick()
        // The button's listener and the dismissal run through the main looper's queue, so idling
        // runs them before the caller checks switches, preferences or started services.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * findViewById gives null for an id missing from this view, and calls on the result then
     * throw.
     */
    private fun View.switch(id: Int) = findViewById<Switch>(id)

    @After
    fun stopVoipService() {
        // Only a service made by startVoipService is destroyed; tests that never start one leave
        // voip null.
        voip?.destroy()
    }

    @Test
    fun callsOffUnregistersAfterAskingAboutTheBackgroundServiceAndOnRegisters() {
        // Calls are not stored, so the call switch starts from the app's default; this test needs
        // it on, since the first click must send UNREGISTER.
        val settings = openSettings("ENABLE_BACKGROUND_SERVICE" to true)
        startVoipService()

        settings.switch(R.id.call_access).performClick()

        // startVoipService already drained the REGISTER from resume, so this list holds only what
        // the click sent.
        assertEquals(listOf("UNREGISTER"), voipActions().map { it.action })
        val dialog = latestDialog()
        assertEquals(app.getString(R.string.calls_disabled_msg), dialog.title())
        // Answering no turns the background service off as well, and the restart is the only
        // action that answer sends.
        dialog.click(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(settings.switch(R.id.services).isChecked)
        assertFalse(VoipPreferences.isBackgroundServiceEnabled)
        assertEquals(listOf("ACTION_SERVICE_RESTART"), voipActions().map { it.action })

        settings.switch(R.id.call_access).performClick()

        assertEquals(listOf("REGISTER"), voipActions().map { it.action })
        assertTrue(VoipPreferences.isVoipEnabled)
    }

    @Test
    fun backgroundServiceRestartsTheServiceInAndOutOfTheForeground() {
        val settings = openSettings()
        startVoipService()
        // The shadow is taken once, so both waits below poll the same service instance.
        val service = shadowOf(voip!!.get())

        settings.switch(R.id.services).performClick()
        // With nothing stored, the first click turns background mode on; single also proves the
        // click sent only the restart.
        val restart = voipActions().single()
        assertEquals("ACTION_SERVICE_RESTART", restart.action)
        // The test plays Android's part: it hands the restart to the running service with the next
        // start id, 2. The service must then be in the foreground under notification id 3.
        voip!!.withIntent(restart).startCommand(0, 2)
        waitFor { service.lastForegroundNotificationId == 3 }
        assertEquals(3, service.lastForegroundNotificationId)

        settings.switch(R.id.services).performClick()
        // The second click turns the mode off again; with start id 3 the service must leave the
        // foreground.
        voip!!.withIntent(voipActions().single()).startCommand(0, 3)
        waitFor { service.isForegroundStopped }
        assertTrue(service.isForegroundStopped)
    }

    @Test
    fun backgroundServiceIsRefusedWhileCallsOrTheVoipChannelAreOff() {
        // With calls stored as off, the background switch is refused before any channel check.
        val settings = openSettings("ENABLE_CALLS" to false)

        settings.switch(R.id.services).performClick()
        assertEquals(app.getString(R.string.calls_disabled_msg), latestDialog().title())
        // The switch must read unchecked after the refusal, although it was clicked.
        latestDialog().click(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(settings.switch(R.id.services).isChecked)

        // Turning calls on removes the first reason for refusal, leaving only the channel.
        settings.switch(R.id.call_access).performClick()
        val notifications = app.getSystemService(NotificationManager::class.java)
        // The channel must already exist by now: getNotificationChannel gives null for an unknown
        // id, and the assignment would then throw.
        notifications.getNotificationChannel(app.getString(R.string.default_voip_channel_id)).importance = NotificationManager.IMPORTANCE_NONE
        settings.switch(R.id.services).performClick()

        // This second refusal is never answered. The switch and the stored flag are off without
        // any button click.
        assertEquals(app.getString(R.string.notifications_disabled_msg), latestDialog().title())
        assertFalse(settings.switch(R.id.services).isChecked)
        assertFalse(VoipPreferences.isBackgroundServiceEnabled)
    }

    /** Dexter asks through its own activity over MainActivity; the user answers there. */
    private fun answerDexter(vararg results: Int) {
        // MainActivity starts Dexter's activity, so its intent comes from MainActivity's
        // started-activity queue. Main is paused before Dexter is set up, in the order Android
        // uses when an activity opens on top.
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, shadowOf(main.get()).nextStartedActivity)
        main.pause()
        dexter.setup()
        val request = shadowOf(dexter.get()).lastRequestedPermission
        assertEquals(listOf(READ_PHONE_STATE, RECORD_AUDIO), request.requestedPermissions.toList())
        // Permissions are granted only when every answer is a grant: (GRANTED, DENIED) grants
        // neither, so both still read as missing afterwards.
        if (results.all { it == PERMISSION_GRANTED }) shadowOf(app).grantPermissions(*request.requestedPermissions)
        // The grant comes before the result is delivered, so code reacting to the result already
        // sees it.
        dexter.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dexter.get().isFinishing)
        main.resume()
    }

    @Test
    fun permissionsAreAskedForAndTheSwitchShowsTheGrant() {
        val settings = openSettings()
        // No click comes before this request: opening the screen asks by itself, and refusing both
        // leaves the switch off.
        answerDexter(PERMISSION_DENIED, PERMISSION_DENIED)
        assertFalse(settings.switch(R.id.permissions).isChecked)

        settings.switch(R.id.permissions).performClick()
        answerDexter(PERMISSION_GRANTED, PERMISSION_GRANTED)

        assertTrue(settings.switch(R.id.permissions).isChecked)
        // A full grant shows no dialog at any point in the test.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    }

    @Test
    fun aPermanentRefusalOffersTheSystemSettingsOnceAndTheSwitchGoesOff() {
        val settings = openSettings()
        answerDexter(PERMISSION_DENIED, PERMISSION_DENIED)

        settings.switch(R.id.permissions).performClick()
        answerDexter(PERMISSION_DENIED, PERMISSION_DENIED)

        // getShownDialogs covers the whole test, so a count of one means the first refusal offered
        // no dialog and only the second did.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertEquals(app.getString(R.string.settings_for_permissions_description), latestDialog().title())
        latestDialog().click(DialogInterface.BUTTON_POSITIVE)
        val systemSettings = shadowOf(main.get()).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, systemSettings.action)
        // The URI carries this app's own package name.
        assertEquals("package:net.calmelor.intercom", systemSettings.dataString)
        assertFalse(settings.switch(R.id.permissions).isChecked)
    }

    /**
     * Replaces the static Utils.isMiUi for tests that list this shadow. JvmStatic puts the method
     * on MiUiShadow itself, where Robolectric looks for static replacements.
     */
    @Implements(Utils::class)
    class MiUiShadow {
        companion object {
            @JvmStatic @Implementation
            fun isMiUi(): Boolean = true
        }
    }

    /**
     * Robolectric applies shadows only to instrumented classes, and the app's utils package is
     * instrumented only because it is listed here.
     */
    @Test
    @Config(shadows = [MiUiShadow::class], instrumentedPackages = ["net.calmelor.intercom.utils"])
    fun onMiUiTheXiaomiGuideOpens() {
        val guide = openSettings().findViewById<View>(R.id.btn_xiaomi_guid)
        assertEquals(View.VISIBLE, guide.visibility)

        guide.performClick()
        val intent = shadowOf(main.get()).nextStartedActivity
        assertEquals(XiaomiActivity::class.java.name, intent.component!!.className)
        Robolectric.buildActivity(XiaomiActivity::class.java, intent).setup()
        // The flag is read after XiaomiActivity has run its own start-up.
        assertTrue(Preferences.instance().isXiaomiIntroShown)
    }

    @Test
    fun theVersionLineShowsTheSipLoginAndSignOutLeavesForTheLoginScreen() {
        val settings = openSettings()
        val version = settings.findViewById<TextView>(R.id.versionText).text.toString()
        // The text itself is the failure message, so a mismatch shows it; 1001 at the end is the
        // SIP user stored by openSettings.
        assertTrue(version, version.startsWith("${app.getString(R.string.version)} 1.0 (2021040915)"))
        assertTrue(version, version.endsWith("\n1001"))

        settings.findViewById<View>(R.id.btn_logout).performClick()
        latestDialog().click(DialogInterface.BUTTON_POSITIVE)

        val login = shadowOf(main.get()).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The whole flag set is compared, so any extra flag on the intent fails too.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
        Robolectric.buildActivity(LoginActivity::class.java, login).setup()
        assertNull(VoipPreferences.sipAccount)
        // Every preference must be gone, including those openSettings stored, not merely reset.
        assertEquals(emptyMap<String, Any>(), PreferenceManager.getDefaultSharedPreferences(app).all)
        assertTrue(app.authUser.isGuest)
    }
}
