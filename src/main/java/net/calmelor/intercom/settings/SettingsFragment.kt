/*
 * Shows and edits three boolean app settings (calls, background service, permissions) as switches
 * backed by the default SharedPreferences, and also covers logout, the version line and the
 * permission and notification dialogs. Toggling a switch goes through onCheckedChanged, which
 * writes the matching key; while the fragment is resumed, that write reaches
 * onSharedPreferenceChanged and is passed to the presenter. The presenter calls back through the
 * SettingsContract.View methods to refresh switches or open dialogs. onCreateView must run before
 * showSettings, because it binds the switches and loads mPreferences.
 */
package net.calmelor.intercom.settings

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import net.calmelor.intercom.MainApplication
import net.calmelor.intercom.R
import net.calmelor.intercom.XiaomiActivity
import net.calmelor.intercom.commoncode.analytics.AppAnalyticTracker
import net.calmelor.intercom.login.LoginActivity
import net.calmelor.intercom.utils.Utils
import net.calmelor.voiplib.notifications.VoipNotification
import net.calmelor.voiplib.preferences.VoipPreferences

class SettingsFragment : Fragment(), SettingsContract.View, SharedPreferences.OnSharedPreferenceChangeListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Set only through setPresenter; onPressLogout dereferences it with !!, so a presenter must be
     * attached before the logout dialog is confirmed.
     */
    private var mPresenter: SettingsContract.Presenter? = null

    private var mPreferences: SharedPreferences? = null

    private var mIsAdded = false

    /**
     * Bound in onCreateView and read with !! in several dialog paths, so those paths need the view
     * to exist.
     */
    private var calls: Switch? = null
    private var service: Switch? = null
    private var permissions: Switch? = null


    /**
     * Unchecking fires onCheckedChanged only if the switch was on, which then stores false under
     * KEY_ENABLE_BACKGROUND_SERVICE.
     */
    private fun resetBackgroundServicePreference() {
        service?.isChecked = false
    }

    /**
     * From Android O, notifications count as enabled only if they are on for the whole app and the
     * VoIP channel's importance is not IMPORTANCE_NONE. Below O there are no channels, so only the
     * app-wide setting is checked.
     */
    fun isNotificationsEnabled(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = context.getText(R.string.default_voip_channel_id).toString()
            val notificationManager = NotificationManagerCompat.from(context)
            val notificationsEnabled = notificationManager.areNotificationsEnabled()
            return if (!notificationsEnabled) {
                false
            } else {
                VoipNotification(context)
                val systemManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val channel = systemManager.getNotificationChannel(channelId)
                channel!!.importance != NotificationManager.IMPORTANCE_NONE
            }
        } else {
            return NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
    }


    override fun onResume() {
        super.onResume()
        mPresenter?.start()

        // The listener is registered here and removed in onPause, so the presenter only hears
        // preference changes while the screen is resumed. Registering before the reset below means
        // the presenter also sees the service being forced off.
        mPreferences?.registerOnSharedPreferenceChangeListener(this)

        val notificationsEnabled = isNotificationsEnabled(requireContext())

        if (!notificationsEnabled) {
            resetBackgroundServicePreference()
        }
    }

    override fun onPause() {
        super.onPause()
        mPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        val v: View = inflater.inflate(R.layout.settings_fragment, container, false)

        // Reports this screen to analytics under a fixed screen name.
        AppAnalyticTracker.instance(MainApplication.instance)
                .setActivityName(requireActivity() as AppCompatActivity, "Настройки")

        calls = v.findViewById(R.id.call_access)
        service = v.findViewById(R.id.services)
        permissions = v.findViewById(R.id.permissions)
        val xiaomiGuid = v.findViewById<Button>(R.id.btn_xiaomi_guid)

        // The MIUI guide button only gets its visibility and click handler on MIUI devices.
        if (Utils.isMiUi()) {
            xiaomiGuid.visibility = View.VISIBLE
            xiaomiGuid.setOnClickListener {
                startActivity(Intent(context, XiaomiActivity::class.java))
            }
        }

        calls!!.setOnCheckedChangeListener(this)
        service!!.setOnCheckedChangeListener(this)
        permissions!!.setOnCheckedChangeListener(this)

        // The switch listeners above write through mPreferences with safe calls, so a change
        // before this assignment would not be stored.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context!!)

        val logout = v.findViewById<Button>(R.id.btn_logout)
        logout?.setOnClickListener { onPressLogout() }

        showSipAccount(v)
        return v
    }

    private fun showSipAccount(v: View) {
        val sipAccount = VoipPreferences.sipAccount
        val login = sipAccount?.login ?: ""
        val textView = v.findViewById<TextView>(R.id.versionText)
        // Produces "<version label> <version name> (<version code>)" and the SIP login on a second
        // line. The login line is empty when no account is stored.
        textView.text = "${getText(R.string.version)} ${Utils.getAppVersion(requireContext())} " +
            "(${Utils.getVersionCode()}) " + "\n$login"
    }

    override fun showSettings() {
        // The defaults are calls on, service off and permissions off. Setting isChecked fires
        // onCheckedChanged for each switch whose state changes, which writes the value back.
        calls?.let { it.isChecked = mPreferences!!.getBoolean(KEY_ENABLE_CALLS, true) }
        service?.let { it.isChecked = mPreferences!!.getBoolean(KEY_ENABLE_BACKGROUND_SERVICE, false) }
        permissions?.let { it.isChecked = mPreferences!!.getBoolean(KEY_ENABLE_PERMISSIONS, false) }
    }

    private fun changeSettings(key: String, value: Boolean) {
        mPreferences
                ?.edit()
                ?.putBoolean(key, value)
                ?.apply()
    }

    private fun onPressLogout() {
        val submit = resources.getString(R.string.submit_logout)
        val no = resources.getString(R.string.no)
        val msg = resources.getString(R.string.logout_message)
        val title = resources.getString(R.string.alert)

        val alertDialog = AlertDialog.Builder(context!!).create()

        alertDialog.setTitle(title)
        alertDialog.setMessage(msg)
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, no,
                DialogInterface.OnClickListener { di, i ->
                    run {
                        di.dismiss()
                    }
                })

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, submit,
                DialogInterface.OnClickListener { di, i ->
                    run {
                        di.dismiss()
                        AppAnalyticTracker.instance(MainApplication.instance)
                                .trackAction("application", "logout")
                        // Logout only runs after the user confirms the dialog, and the analytics
                        // event is sent first.
                        mPresenter!!.logout()
                    }
                })
        alertDialog.show()

    }

    override fun enablePermissions() {
        checkPermissions()
    }

    override fun disablePermissions() {
        // Runtime permissions can't be revoked by the app. When both are still granted, the user
        // is sent toward system settings; if either is missing, nothing happens.
        val statusReadPhoneState = ContextCompat.checkSelfPermission(activity!!,
                Manifest.permission.READ_PHONE_STATE)
        val statusRecordAudio = ContextCompat.checkSelfPermission(activity!!,
                Manifest.permission.RECORD_AUDIO)

        if (statusReadPhoneState == PackageManager.PERMISSION_GRANTED
                && statusRecordAudio == PackageManager.PERMISSION_GRANTED) {
            openSettingsDialog()
        }
    }

    override fun checkPermissionsSwitch() {
        val statusReadPhoneState = ContextCompat.checkSelfPermission(activity!!,
                Manifest.permission.READ_PHONE_STATE)
        val statusRecordAudio = ContextCompat.checkSelfPermission(activity!!,
                Manifest.permission.RECORD_AUDIO)

        // The switch tracks whether both permissions are granted. Because changing it fires
        // onCheckedChanged, KEY_ENABLE_PERMISSIONS is updated to match.
        if (statusReadPhoneState == PackageManager.PERMISSION_GRANTED
                && statusRecordAudio == PackageManager.PERMISSION_GRANTED)
            permissions?.isChecked = true
        else
            permissions?.isChecked = false
    }


    fun checkPermissions() {
        Dexter.withActivity(activity)
                .withPermissions(
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.RECORD_AUDIO
                ).withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                        // all() on an empty list is true, so with both permissions granted this is
                        // true. The granted list is then non-empty, so no dialog opens.
                        val isAllPermDenied = report.deniedPermissionResponses.all { res -> res.isPermanentlyDenied }
                        // One settings dialog, whichever check finds the refusal.
                        if (report.isAnyPermissionPermanentlyDenied) {
                            openSettingsDialog()
                        } else if (report.grantedPermissionResponses.isEmpty() && isAllPermDenied) {
                            openSettingsDialog()
                        }
                    }

                    override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>, token: PermissionToken) {
                        // Continues the request at once without showing a rationale. For example,
                        // if RECORD_AUDIO is denied but not permanently, neither branch above
                        // opens a dialog and the user can toggle again.
                        token.continuePermissionRequest()
                    }
                }).check()
    }

    private fun openSettingsDialog() {
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle(R.string.settings_for_permissions_description)
        builder.setMessage(R.string.permissions_description)
        builder.setPositiveButton(R.string.settings_for_permissions) { dialog, _ ->
            dialog.cancel()
            openSettings()
        }
        builder.setNegativeButton(R.string.close_for_permissions) { dialog, _ -> dialog.cancel() }
        builder.show()
    }

    private fun openDisabledNotificationDialog() {
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle(R.string.notifications_disabled_msg)
        builder.setMessage(R.string.notifications_disabled_descripton)
        builder.setPositiveButton(R.string.settings_for_permissions) { dialog, _ ->
            dialog.cancel()
            openSettings()
        }
        builder.setNegativeButton(R.string.close_for_permissions) { dialog, _ -> dialog.cancel() }
        builder.show()
    }

    private fun openDisabledCallsDialog() {
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle(R.string.calls_disabled_msg)
        builder.setMessage(R.string.calls_disabled_description)
        // Not cancelable, so the user has to choose yes or no. Each answer changes a switch and so
        // writes its preference.
        builder.setCancelable(false)

        builder.setPositiveButton(R.string.yes_text) { dialog, _ ->
            dialog.cancel()
            // Turning calls back on leaves the service switch as it is.
            calls!!.isChecked = true
        }

        builder.setNegativeButton(R.string.no_text) { dialog, _ ->
            dialog.cancel()
            // Declining turns the background service off, not calls.
            service!!.isChecked = false
        }

        builder.show()
    }

    private fun openSettings() {
        // Opens this package's app details screen, where permissions and notifications can be
        // changed.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", activity!!.packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    override fun showLoginScreen() {
        val intent = Intent(context, LoginActivity::class.java)
        // Clearing the task removes this screen from the back stack, so Back can't return to
        // settings after logout.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    override fun isActive(): Boolean {
        // Lets the presenter check that the fragment is attached before it calls back into the
        // view.
        return isAdded
    }

    override fun setPresenter(presenter: SettingsContract.Presenter) {
        mPresenter = presenter
    }

    override fun enableServicePref() {
        // The background service needs calls enabled. If calls are off, the user is asked to turn
        // them on first. If calls are on, the service is refused while notifications are disabled.
        if (!calls!!.isChecked) {
            openDisabledCallsDialog()
        } else {
            val notificationsEnabled = isNotificationsEnabled(requireContext())

            if (!notificationsEnabled) {
                openDisabledNotificationDialog()
                service!!.isChecked = false
                // Called from the switch's own listener, so the switch does not report this change.
                changeSettings(KEY_ENABLE_BACKGROUND_SERVICE, false)
            }
        }
    }

    override fun disableBackgroundService() {
        // Only acts while the service switch is still on, letting the user either re-enable calls
        // or turn the service off too.
        if (service!!.isChecked)
            openDisabledCallsDialog()
    }

    /**
     * Fires for any key changed in the default preferences, not only the three switch keys, and
     * with a null key when they are cleared.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        mPresenter?.onChangedSetting(sharedPreferences, key)
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Maps each switch's view id to its preference key. Any other id is ignored.
        when (buttonView.id) {
            R.id.call_access -> changeSettings(KEY_ENABLE_CALLS, isChecked)
            R.id.permissions -> changeSettings(KEY_ENABLE_PERMISSIONS, isChecked)
            R.id.services -> changeSettings(KEY_ENABLE_BACKGROUND_SERVICE, isChecked)
        }
    }

    companion object {

        /**
         * Not private, unlike the other keys, so it can be read outside this class.
         */
        val KEY_ENABLE_BACKGROUND_SERVICE = "ENABLE_BACKGROUND_SERVICE"
        private const val KEY_ENABLE_CALLS = "ENABLE_CALLS"
        private const val KEY_ENABLE_PERMISSIONS = "ENABLE_PERMISSIONS"
        private const val KEY_LOGOUT = "logout"

        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }
}
