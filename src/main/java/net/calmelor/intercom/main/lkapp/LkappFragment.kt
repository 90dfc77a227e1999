/*
 * Onboarding screen that sends the user to the app with package com.calmelor.lk or, failing that,
 * to its Play Store page, and that can close the host activity. onViewCreated reports the screen
 * name and a start event, then wires three click listeners. Each path logs its own action under
 * the same analytics category before acting. The launch button builds the intent in one try block
 * and starts it in another, so a missing app and a failed start are handled separately.
 */
package net.calmelor.intercom.main.lkapp

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import net.calmelor.intercom.MainApplication
import net.calmelor.intercom.R
import net.calmelor.intercom.commoncode.analytics.AppAnalyticTracker

class LkappFragment: Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_lkapp, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        AppAnalyticTracker.instance(MainApplication.instance).setActivityName(
            this.requireActivity() as AppCompatActivity,
            "Онбординг Нордтел"
        )
        AppAnalyticTracker.instance(MainApplication.instance).trackAction("lkapp_onboaridng", "lkapp onboarding start")
        requireView().findViewById<AppCompatButton>(R.id.routToLkapp).setOnClickListener {
            // Trace with the app absent: getLaunchIntentForPackage gives null, the elvis throws,
            // and the catch logs the store action. The run-app action was already logged, so that
            // click records both events. A null activity takes the same fallback.
            var intent: Intent? = null
            try {
                AppAnalyticTracker.instance(MainApplication.instance).trackAction("lkapp_onboaridng", "lkapp onboarding run app")
                // no launchable app installed: fall back to the store page
                intent = activity?.getPackageManager()?.getLaunchIntentForPackage("com.calmelor.lk")
                    ?: throw ActivityNotFoundException()
            } catch (err: Exception) {
                AppAnalyticTracker.instance(MainApplication.instance).trackAction("lkapp_onboaridng", "lkapp onboarding run play market")
                intent = Intent(Intent.ACTION_VIEW)
                intent!!.data =
                    Uri.parse("https://play.google.com/store/apps/details?id=com.calmelor.lk&hl=ru")
            }
            try {
                // Runs with either the launch intent or the store intent. If starting it throws, a
                // dialog is shown instead of letting the exception escape the click handler.
                startActivity(intent!!)
            } catch (err: Exception) {
                 MaterialAlertDialogBuilder(requireContext())
                    .setMessage(this@LkappFragment.getString(R.string.rout_to_lkapp_error_msg))
                    .setPositiveButton(getString(R.string.default_positive_answer)) { _: DialogInterface, _: Int -> }
                    .show()
            }
        }

        requireView().findViewById<TextView>(R.id.tvClose).setOnClickListener {
            finishActivity()
        }

        requireView().findViewById<ImageView>(R.id.icClose).setOnClickListener {
            finishActivity()
        }
    }

    /**
     * Shared by the text and icon close controls, so both log the same close event. Nothing is
     * finished if the fragment is no longer attached to an activity.
     */
    private fun finishActivity() {
        AppAnalyticTracker.instance(MainApplication.instance).trackAction("lkapp_onboaridng", "lkapp onboarding close")
        activity?.finish()
    }
}
