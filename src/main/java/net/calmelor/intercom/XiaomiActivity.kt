package net.calmelor.intercom

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import net.calmelor.intercom.preferences.Preferences

/**
 * Guide for MIUI (Xiaomi) phones, which stop background apps unless autostart and background
 * activity are allowed: it explains the steps and opens the app's page in the system settings.
 */
class XiaomiActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_xiaomi)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.xiaomi_guide_title)

        findViewById<Button>(R.id.xiaomiOpenSettings).setOnClickListener { openAppSettings() }

        Preferences.instance().xiaomiIntroShowed()
    }

    /**
     * The app's details page, where MIUI lists autostart, battery saver and other permissions.
     */
    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null))
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, getString(R.string.xiaomi_guide_settings_failed), Toast.LENGTH_LONG).show()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
