/*
 * Acts as the main screen shell on top of VoipMainActivity. onCreate logs analytics, listens for
 * local VoIP status broadcasts, asks for a SIP account and starts NotificationService. On Google
 * TV it then hands off to TvMainActivity and finishes; otherwise it adds three tab fragments and
 * switches between them with a bottom navigation view. activeFragment records the visible tab, and
 * each switch hides it and shows the target. SIP registration state arrives through
 * VoipStatusBroadcastReceiver, is kept in mStatus and shown as an icon and a toast. The receiver
 * lives from onCreate to onDestroy.
 */
package net.calmelor.intercom.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.bottomnavigation.BottomNavigationView

import net.calmelor.intercom.MainApplication
import net.calmelor.intercom.R
import net.calmelor.intercom.callArchive.CallsArchiveFragment
import net.calmelor.intercom.callArchive.CallsArchivePresenter
import net.calmelor.intercom.commoncode.analytics.AppAnalyticTracker
import net.calmelor.intercom.extensions.NotificationService
import net.calmelor.intercom.settings.SettingsFragment
import net.calmelor.intercom.settings.SettingsPresenter
import net.calmelor.intercom.tv.TvMainActivity
import net.calmelor.intercom.utils.Utils
import net.calmelor.voiplib.VoipLib
import net.calmelor.voiplib.ui.VoipMainActivity

class MainActivity : VoipMainActivity() {
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private val mVoipStatusReceiver = VoipStatusBroadcastReceiver()

    /**
     * Starts as a non-success state, so the toast reports unavailable until a broadcast says
     * otherwise.
     */
    private var mStatus: String = "REGISTRATION_CLEARED"

    /**
     * Each tab fragment is created together with its presenter when the activity object is
     * constructed, so a recreated activity gets fresh instances.
     */
    private val mMainFragment = MainFragment.newInstance()
    private val mainPresenter = MainPresenter(mMainFragment)

    private val mSettingsFragment = SettingsFragment.newInstance()
    private val settingsPresenter = SettingsPresenter(mSettingsFragment)

    private val mCallArchFragment = CallsArchiveFragment.newInstance()
    private val archPresenter = CallsArchivePresenter(mCallArchFragment)

    /**
     * A blank fragment that is never added. initMobileModule replaces it with mMainFragment before
     * the first tab switch hides it.
     */
    var activeFragment: Fragment = Fragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)

        // Analytics
        AppAnalyticTracker.instance(MainApplication.instance)
            .setActivityName(this, "Главная")

        MainApplication.instance.analytics.logEvent("app_open", Bundle())

        findViewById<BottomNavigationView>(R.id.navView).setOnNavigationItemSelectedListener(
            onNavigationItemSelectedListener
        )

        setupVoipReceiver()
        // The empty callback means only the registration side effects matter here. The task does
        // nothing if an account is already stored.
        SipAccountTask().requestSipAccount {}

        NotificationService.start(this)

        if (Utils.isGoogleTV()) {
            initTvModule()
        } else {
            initMobileModule()
        }

    }

    /**
     * Finishing right after the start removes this activity from the back stack, so back on TV
     * does not return here.
     */
    private fun initTvModule() {
        startActivity(Intent(this, TvMainActivity::class.java))
        finish()
    }

    private fun initMobileModule() {
        val fragmentManager = supportFragmentManager

        // Each fragment gets its own transaction: main shown, settings (tag "3") and archive (tag
        // "2") hidden. The tabs a recreated activity (e.g. after rotation) restored give way to these.
        fragmentManager
            .beginTransaction()
            .apply { listOf("1", "2", "3").mapNotNull { fragmentManager.findFragmentByTag(it) }.forEach { remove(it) } }
            .add(R.id.contentFrame, mMainFragment, "1")
            .show(mMainFragment)
            .commit()

        // The settings and archive fragments are added hidden, so only the main fragment is
        // visible at first. Their tags must stay among those removed in the first transaction.
        fragmentManager
            .beginTransaction()
            .add(R.id.contentFrame, mSettingsFragment, "3")
            .hide(mSettingsFragment)
            .commit()

        fragmentManager
            .beginTransaction()
            .add(R.id.contentFrame, mCallArchFragment, "2")
            .hide(mCallArchFragment)
            .commit()

        // This must be set before the listener can run, because every tab switch hides
        // activeFragment.
        activeFragment = mMainFragment

        // Analytics
        AppAnalyticTracker.instance(MainApplication.instance)
            .setActivityName(this, "Главная")

        MainApplication.instance.analytics.logEvent("app_open", Bundle())

        findViewById<BottomNavigationView>(R.id.navView).setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)

        initTopBar()

        // Marks the entrances tab as selected in the bar so that it matches mMainFragment being
        // shown.
        findViewById<BottomNavigationView>(R.id.navView).selectedItemId = R.id.entrancesList
    }

    private fun initTopBar() {
        findViewById<ImageView>(R.id.imageSipStatus).setOnClickListener {
            showToastVoipStatus()
        }
    }

    /**
     * Only "REGISTRATION_SUCCESS" maps to available. Error, cleared or any other string all report
     * unavailable.
     */
    private fun showToastVoipStatus() {
        var voipStatus: String

        try {
            voipStatus = when(mStatus) {
                "REGISTRATION_SUCCESS" -> getString(R.string.toast_voip_status_available)
                else -> getString(R.string.toast_voip_status_unavailable)
            }
        } catch (e: NullPointerException) {
            voipStatus = getString(R.string.toast_voip_status_unavailable)
        }

        Toast.makeText(baseContext, voipStatus, Toast.LENGTH_SHORT).show()
    }

    /**
     * mStatus is updated for any state, but only the three known states change the icon. For
     * example, "REGISTRATION_ERROR" shows the off icon, and the toast then says unavailable.
     */
    private fun showVoipStatus(state: String) {
        mStatus = state

        // The icon change is posted to the UI thread, so it is safe from whichever thread delivers
        // the state.
        runOnUiThread {
            when (state) {
                "REGISTRATION_SUCCESS" -> findViewById<ImageView>(R.id.imageSipStatus)
                    .setImageResource(R.drawable.ic_sip_status_on)
                "REGISTRATION_ERROR" -> findViewById<ImageView>(R.id.imageSipStatus)
                    .setImageResource(R.drawable.ic_sip_status_off)
                "REGISTRATION_CLEARED" -> findViewById<ImageView>(R.id.imageSipStatus)
                    .setImageResource(R.drawable.ic_sip_status_off)
            }
        }
    }

    /**
     * Each branch hides the current tab, shows the target and commits at once, tolerating an
     * already saved state. Picking the current tab again hides and shows the same fragment, so it
     * stays visible. Returning true lets the bar highlight the item; an unknown id returns false
     * and changes nothing.
     */
    private val onNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.entrancesList -> {
                    supportFragmentManager
                        .beginTransaction()
                        .hide(activeFragment)
                        .show(mMainFragment)
                        .commitNowAllowingStateLoss()
                    activeFragment = mMainFragment
                    return true
                }

                R.id.callArchive -> {
                    supportFragmentManager
                        .beginTransaction()
                        .hide(activeFragment)
                        .show(mCallArchFragment)
                        .commitNowAllowingStateLoss()
                    activeFragment = mCallArchFragment
                    return true
                }

                R.id.settings -> {
                    supportFragmentManager
                        .beginTransaction()
                        .hide(activeFragment)
                        .show(mSettingsFragment)
                        .commitNowAllowingStateLoss()
                    activeFragment = mSettingsFragment
                    return true
                }

                else -> return false
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Registration is requested again every time the screen comes back to the foreground, not
        // only after the account is fetched.
        VoipLib.register()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are forwarded only to the main fragment; the settings and archive tabs never
        // receive them.
        mMainFragment.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Pairs with setupVoipReceiver in onCreate. It unregisters before super so that no
        // broadcast reaches a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mVoipStatusReceiver)

        super.onDestroy()
    }

    private fun setupVoipReceiver() {
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        val filter = IntentFilter()
        // This action string must match the one VoipStatusBroadcastReceiver checks.
        filter.addAction("com.calmelor.voip.VoipService")
        localBroadcastManager.registerReceiver(mVoipStatusReceiver, filter)
    }

    private inner class VoipStatusBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The state travels in the "com.calmelor.voip.VoipService.STATE" extra of the same
            // action that the filter registers.
            if (intent.action != null && intent.action == "com.calmelor.voip.VoipService") {
                // A broadcast without a state changes nothing.
                val stateExtra = intent.getStringExtra("com.calmelor.voip.VoipService.STATE") ?: return
                showVoipStatus(stateExtra)
            }
        }
    }
}
