/*
 * Leanback TV home screen. The top-level helpers build GuidedActions, and TvMainActivity hosts
 * FirstStepFragment as the root guided step. The fragment loads the entrance list and shows the
 * first entrance's address. It refreshes that entrance's snapshot every 5 s with a Timer and
 * Glide, and offers open-door, stream and settings actions; settings holds a calls toggle and
 * logout. loadEntrances writes entrances, entranceUid and snapUri, which the open, stream and
 * snapshot code read. The VoIP status receiver is registered in onCreateGuidance and, with the
 * open-status handler and snapshot timer, released in onDestroy.
 */
package net.calmelor.intercom.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidanceStylist.Guidance
import androidx.leanback.widget.GuidedAction
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey

import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.calmelor.intercom.AuthUser
import net.calmelor.intercom.R
import net.calmelor.intercom.api.TdApi
import net.calmelor.intercom.commoncode.analytics.AppAnalyticTracker
import net.calmelor.intercom.commoncode.models.TdApi.Entrances
import net.calmelor.intercom.entrancePreview.player.PlayerPresenter
import net.calmelor.intercom.login.LoginActivity
import net.calmelor.intercom.login.tv.TvNoIntercomActivity
import net.calmelor.intercom.settings.SettingsFragment
import net.calmelor.intercom.utils.Utils
import net.calmelor.intercom.utils.trackAction
import net.calmelor.voiplib.VoipLib
import net.calmelor.voiplib.preferences.VoipPreferences
import net.calmelor.voiplib.service.VoipManager
import net.calmelor.voiplib.utils.empty
import retrofit2.awaitResponse

/**
 * Appends a plain top-level action with the given id, title and description to the caller's list.
 */
fun addAction(context: Context, actions: MutableList<GuidedAction>, actionId: Long, title: String, desc: String) {
    val action = GuidedAction.Builder(context)
        .id(actionId)
        .title(title)
        .description(desc)
        .build()
    actions.add(action)
}

/**
 * Builds a parent action that carries subActions as its sub-action list. onCreateActions calls
 * this while subActions is still empty and fills that list afterwards.
 */
fun createSubAction(
    context: Context,
    actions: MutableList<GuidedAction>,
    subActions: MutableList<GuidedAction>,
    actionId: Long,
    title: String,
    desc: String
) {
    val action = GuidedAction.Builder(context)
        .id(actionId)
        .title(title)
        .description(desc)
        .subActions(subActions)
        .build()
    actions.add(action)
}

/**
 * checkSetId puts the action into a Leanback check set; the positive value GROUP_RADIO_BUTTON
 * makes it a radio-style item whose initial state is checked.
 */
fun addSubAction(
    context: Context,
    subActions: MutableList<GuidedAction>,
    actionId: Long,
    title: String,
    desc: String,
    checkSetId: Int,
    checked: Boolean
) {
    val action = GuidedAction.Builder(context)
        .id(actionId)
        .title(title)
        .description(desc)
        .checkSetId(checkSetId)
        .checked(checked)
        .build()
    subActions.add(action)
}

/**
 * Like addSubAction but with no check set, so the item shows no check mark.
 */
fun addSubActionWithoutCheck(
    context: Context,
    subActions: MutableList<GuidedAction>,
    actionId: Long,
    title: String,
    desc: String
) {
    val action = GuidedAction.Builder(context)
        .id(actionId)
        .title(title)
        .description(desc)
        .build()
    subActions.add(action)
}

class TvMainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The guided step fragment fills the activity's content view; all behaviour lives in
        // FirstStepFragment.
        GuidedStepSupportFragment.addAsRoot(this, FirstStepFragment(), android.R.id.content)
    }

    /**
     * Implementation of a Leanback 'Guided Step'.
     */
    class FirstStepFragment : GuidedStepSupportFragment() {

        var TAG = FirstStepFragment::class.java.simpleName

        /**
         * Registered in onCreateGuidance and unregistered in onDestroy; it forwards VoIP state
         * broadcasts to showVoipStatus.
         */
        private val mVoipStatusReceiver = VoipStatusBroadcastReceiver()

        /**
         * In-memory copy of the ENABLE_CALLS preference: read in onCreateActions and flipped by
         * the calls sub-action.
         */
        private var isCallEnable: Boolean = true

        /**
         * Drives the snapshot refresh; startImageUpdate replaces it and stopImageUpdate cancels
         * it.
         */
        var mTimer: Timer? = null

        /**
         * UID of the first entrance, set by loadEntrances and passed to the stream screen.
         */
        private var entranceUid: String = String.empty()

        private val subActions = mutableListOf<GuidedAction>()

        var guidance: GuidanceStylist.Guidance? = null

        var entrances: List<Entrances>? = null

        /**
         * First snapshot URL of the first entrance; when null or empty, a static image is shown
         * instead of polling.
         */
        var snapUri: String? = ""

        lateinit var mPresenter: PlayerPresenter

        /**
         * Created on first use by changeOpenStatus; onDestroy removes its pending callbacks.
         */
        private var handler: Handler? = null

        private val mPreferences by lazy {
            PreferenceManager.getDefaultSharedPreferences(requireContext())
        }

        /**
         * Cache key of the last snapshot requested; setImage uses it to show the previous image
         * while a new one loads.
         */
        private var mSignature: ObjectKey? = null

        enum class OpenStatus {
            OPEN_ERROR,
            OPEN_SUCCESS,
            OPEN_PROCESSING,
            OPEN_DEFAULT
        }

        override fun onCreateGuidance(savedInstanceState: Bundle?): Guidance {
            val title = getString(R.string.app_name)
            val breadcrumb = getString(R.string.app_description)
            // The receiver is registered here rather than in onCreate; it only listens for the
            // "com.calmelor.voip.VoipService" action.
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(mVoipStatusReceiver,
                IntentFilter().also { filter -> filter.addAction("com.calmelor.voip.VoipService") })
            val icon = requireActivity().getDrawable(R.drawable.app_logo_auth_screen)

            guidance = Guidance(title, breadcrumb, "", icon)
            return guidance!!
        }

        private fun checkForegroundService(isCall: Boolean) {
            // Mirrors the calls setting into the background-service preference. The service is
            // restarted only when a SIP account exists.
            mPreferences.edit().putBoolean(SettingsFragment.KEY_ENABLE_BACKGROUND_SERVICE, isCall)
                .apply()
            VoipPreferences.sipAccount?.apply {
                VoipManager.handleAction("ACTION_SERVICE_RESTART")
            }
        }

        override fun onCreateGuidanceStylist(): GuidanceStylist {
            return object : GuidanceStylist() {
                override fun onProvideLayoutId(): Int {
                    return R.layout.guidedstep_second_guidance
                }
            }
        }

        var imageView: ImageView? = null

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            Utils.showRequestPermission(requireActivity())
            // Snapshots are loaded into the guidance icon view, replacing the logo set in
            // onCreateGuidance.
            imageView = view?.findViewById(R.id.guidance_icon);
            loadEntrances()
            AppAnalyticTracker.instance(requireContext()).trackAction("tv", "tv start screen");
        }

        private fun loadEntrances() {
            // Reset to empty so that openEntrance and openStream treat the list as unavailable
            // until the request succeeds.
            entrances = listOf();
            // View lookups below use view?, so UI updates become no-ops if the fragment's view is
            // gone when the response arrives.
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    val call = TdApi.exec().getEntrancesList()
                    val response = withContext(Dispatchers.IO) { call.awaitResponse() }
                    if (response.isSuccessful && response.code() == 200) {
                        entrances = response.body();
                        // Only the first entrance is used. A successful but empty list skips this
                        // block and shows the "none available" text, without opening the
                        // no-intercom screen.
                        entrances?.takeIf { it.isNotEmpty() }?.get(FIRST_INTERCOM)?.let {
                            view?.findViewById<TextView>(R.id.guidance_description)
                                    ?.text = it.ADDRESS
                            // An empty SNAPSHOT_URLS list throws here; the catch below only logs
                            // it, so no snapshot polling starts.
                            snapUri = it.SNAPSHOT_URLS?.get(0);
                            entranceUid = it.ENTRANCE_UID;
                            startImageUpdate()
                            // Returns early so the "none available" text below is written only
                            // when there is no entrance.
                            return@launch
                        }
                        view?.findViewById<TextView>(R.id.guidance_breadcrumb)?.text =
                                getString(R.string.entrances_list_none_available)

                    } else {
                        view?.findViewById<TextView>(R.id.guidance_breadcrumb)?.text =
                                getString(R.string.entrances_list_none_available)
                        // Only a failed or non-200 response opens the no-intercom screen.
                        showNoIntercomScreen()
                    }
                } catch (e: Exception) {
                    // On an exception, entrances keeps its reset empty value, so open and stream
                    // stay disabled.
                    Log.e(TAG, "error when getting entrances list", e);
                }
            }
        }

        private fun showNoIntercomScreen() {
            requireActivity().startActivity(Intent(requireContext(), TvNoIntercomActivity::class.java))
        }

        private fun stopImageUpdate() {
            if (activity == null) return;
            if (mTimer != null) {
                mTimer?.cancel()
                mTimer = null
            }
        }


        /**
         * The task first runs at once and then every 5000 ms on the Timer's thread; setImage moves
         * the Glide work to the main thread.
         */
        private fun startImageUpdate() {
            if (activity != null) {
                if (snapUri.isNullOrEmpty()) {
                    // With no snapshot URL, the static image is shown once and no timer is
                    // started.
                    view!!.findViewById<ImageView>(R.id.snapshotImage).setImageResource(R.drawable.player_static_image)
                    return
                }
                // Cancels any earlier timer first so that repeated calls never leave two refresh
                // loops running.
                mTimer?.cancel()
                mTimer = Timer()
                mTimer?.schedule(object : TimerTask() {
                    override fun run() {
                        if (activity != null) {
                            setImage();
                        }
                    }
                }, 0, 5000L)
            }
        }

        /**
         * The first call loads with a placeholder and stores its key. Later calls load under a
         * fresh key, with the previous key's request as the thumbnail. Example: the t=0 call
         * stores key A; at t=5 s key B is loaded with A as the thumbnail, and mSignature becomes
         * B.
         */
        private fun setImage() {

            if (activity == null) return;

            GlobalScope.launch(Dispatchers.Main) {
                try {
                    if (activity != null) {
                        // A key taken from the current time makes each tick a distinct cache
                        // entry. Disk caching is off in getRequestOptions, so each tick fetches a
                        // new image.
                        val signature = ObjectKey(System.currentTimeMillis().toString())
                        if (mSignature == null) {
                            mSignature = signature
                            Glide.with(requireActivity()).load(snapUri)
                                .placeholder(R.drawable.player_static_image)
                                .apply(getRequestOptions(mSignature!!))
                                .into(imageView!!)
                        } else {
                            Glide.with(requireActivity()).load(snapUri)
                                .apply(getRequestOptions(signature))
                                .thumbnail(Glide.with(requireActivity()).load(snapUri)
                                    .apply(getRequestOptions(mSignature!!)))
                                .into(imageView!!)
                            mSignature = signature
                        }
                    }
                } catch (e: java.lang.Exception) {
                    Log.e("TEST_TV", "onCreateGuidance ", e)
                }
            }
        }

        /**
         * Получение доп настроек Glide
         */
        private fun getRequestOptions(signature: ObjectKey) =
            RequestOptions()
                .signature(signature)
                .error(R.drawable.player_static_image)
                .fitCenter()
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.NONE)


        /**
         * Reads ENABLE_CALLS, defaulting to true, and syncs the background-service setting to it
         * before building the menu. OPEN is added first, which changeOpenStatus relies on when it
         * updates item 0.
         */
        override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
            isCallEnable = mPreferences.getBoolean("ENABLE_CALLS", true)
            checkForegroundService(isCallEnable)

            // Ids are checked per click handler: OPEN and OPEN_STREAM are top-level, while BACK,
            // SETTING_CALL and LOGOUT are sub-actions of SETTINGS.
            addAction(requireContext(), actions, OPEN.toLong(), getString(R.string.call_open), "")
            createSubAction(requireContext(), actions, subActions, SETTINGS.toLong(),
                getString(R.string.settings_call_isbox), "")
            addSubActionWithoutCheck(requireContext(), subActions, BACK.toLong(),
                getString(R.string.back), "")
            addSubAction(requireContext(), subActions, SETTING_CALL.toLong(),
                getString(R.string.call_on_isbox), "", GROUP_RADIO_BUTTON, isCallEnable)
            addSubActionWithoutCheck(requireContext(), subActions, LOGOUT.toLong(),
                getString(R.string.logout_isbox), "")
            addAction(requireContext(), actions, OPEN_STREAM.toLong(),
                getString(R.string.open_stream_isbox), "")
        }

        /**
         * Toggles calls from the stored flag, not from the item's own state. Only the disabling
         * branch clears isChecked; the enabling branch leaves the check mark unchanged.
         */
        override fun onSubGuidedActionClicked(action: GuidedAction?): Boolean {
            when (action?.id) {
                SETTING_CALL.toLong() -> {
                    if (isCallEnable) {
                        changeSettings("ENABLE_CALLS", false)
                        action?.isChecked = false
                        isCallEnable = false
                    } else {
                        changeSettings("ENABLE_CALLS", true)
                        isCallEnable = true
                    }
                }
                LOGOUT.toLong() -> {
                    trackAction("tv", "tv logout")
                    // Logout here goes only through AuthUser before moving to the login screen.
                    AuthUser().logout()
                    goToLoginScreen()
                }
            }
            // Returning true collapses the sub-action list for any sub-action, which is all that
            // BACK does.
            return true
        }

        override fun onDestroy() {
            super.onDestroy()
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mVoipStatusReceiver)
            // Drops any pending reset to OPEN_DEFAULT so that it cannot run after the fragment is
            // destroyed.
            handler?.removeCallbacksAndMessages(null);
            stopImageUpdate();
        }

        /**
         * Uses the first entrance's UID straight from the list. With no entrances, it returns
         * without any toast or status change.
         */
        private fun openEntrance() {
            GlobalScope.launch(Dispatchers.Main) {
                if (entrances.isNullOrEmpty()) return@launch
                changeOpenStatus(OpenStatus.OPEN_PROCESSING)
                try {
                    val call = TdApi.exec().openEntrance(entrances!![FIRST_INTERCOM].ENTRANCE_UID)
                    val response = withContext(Dispatchers.IO) { call.awaitResponse() }
                    // Any 2xx response counts as success, unlike the exact 200 check in
                    // loadEntrances.
                    if (response.isSuccessful) {
                        changeOpenStatus(OpenStatus.OPEN_SUCCESS)
                    } else {
                        changeOpenStatus(OpenStatus.OPEN_ERROR)
                    }
                } catch (e: Exception) {
                    changeOpenStatus(OpenStatus.OPEN_ERROR)
                }
            }
        }


        private fun changeOpenStatus(openStatus: OpenStatus) {
            // SUCCESS and ERROR schedule a return to OPEN_DEFAULT after 3000 ms. PROCESSING stays
            // until the request finishes. Every state except OPEN_DEFAULT also shows a toast.
            // One handler, so onDestroy drops every pending return.
            handler = handler ?: Handler();
            val btnText: String = when (openStatus) {
                // Example: a click at t=0 shows the "opening" text; a response at t=1 s shows
                // "opened", and the button reverts to its default text at about t=4 s.
                OpenStatus.OPEN_SUCCESS -> {
                    AppAnalyticTracker.instance(requireContext()).trackAction("tv", "tv open entrance success");
                    handler?.postDelayed(object : Runnable {
                        override fun run() {
                            changeOpenStatus(OpenStatus.OPEN_DEFAULT)
                        }
                    }, 3000)
                    getString(R.string.call_opened)
                }
                OpenStatus.OPEN_PROCESSING -> getString(R.string.call_opening)
                OpenStatus.OPEN_ERROR -> {
                    AppAnalyticTracker.instance(requireContext()).trackAction("tv", "tv open entrance error");
                    handler?.postDelayed(object : Runnable {
                        override fun run() {
                            changeOpenStatus(OpenStatus.OPEN_DEFAULT)
                        }
                    }, 3000)
                    getString(R.string.call_open_error)
                }
                OpenStatus.OPEN_DEFAULT -> getString(R.string.call_open)
            }
            when (openStatus) {
                OpenStatus.OPEN_SUCCESS, OpenStatus.OPEN_ERROR, OpenStatus.OPEN_PROCESSING ->
                    Utils.showToast(btnText, Toast.LENGTH_LONG);
                else -> {

                }
            }
            // Item 0 is the OPEN action because onCreateActions adds it first, so the open
            // button's title tracks the status.
            getActionItemView(0).findViewById<TextView>(R.id.guidedactions_item_title).text = btnText
        }


        /**
         * Maps VoIP registration states to breadcrumb text; any other state clears it. activity?
         * makes it a no-op once the fragment is detached.
         */
        private fun showVoipStatus(status: String) {
            activity?.runOnUiThread(object : Runnable {
                override fun run() {
                    view?.findViewById<TextView>(R.id.guidance_breadcrumb)?.text = when (status) {
                        "REGISTRATION_SUCCESS" ->
                            getString(R.string.toast_voip_status_available)
                        "REGISTRATION_CLEARED" ->
                            getString(R.string.toast_oauth_canceled)
                        "REGISTRATION_ERROR" ->
                            getString(R.string.toast_voip_status_unavailable)
                        else -> ""
                    }
                }
            })
        }

        /**
         * Handles top-level clicks only; the SETTINGS action just expands its sub-actions, and
         * sub-action clicks go to onSubGuidedActionClicked.
         */
        override fun onGuidedActionClicked(action: GuidedAction) {
            when (action.id) {
                OPEN.toLong() -> openEntrance()
                OPEN_STREAM.toLong() -> openStream()
            }
        }

        private fun openStream() {
            // entranceUid is set whenever the list has an entrance, so checking the list is enough
            // before the stream screen is opened.
            if (entrances.isNullOrEmpty()) {
                Toast.makeText(context, getString(R.string.error_rtsp_isbox), Toast.LENGTH_SHORT)
                    .show()
                return
            }
            val intent = Intent(activity, TvFullscreenActivity::class.java)
            intent.putExtra("entrance_uid_key", entranceUid)
            startActivity(intent);

        }

        private fun goToLoginScreen() {
            startActivity(Intent(requireContext(), LoginActivity::class.java))
            // The guided steps are finished after the login activity is started, and the IP-auth
            // flag is cleared last.
            finishGuidedStepSupportFragments()
            Utils.isNeededAuthByIp = false
        }

        /**
         * Saves the calls setting, registers or unregisters VoIP, and copies the same value into
         * the background-service setting with a service restart.
         */
        private fun changeSettings(key: String, value: Boolean) {
            mPreferences.edit()?.putBoolean(key, value)?.apply()
            setCallsMode(value)
            checkForegroundService(value)
        }

        private fun setCallsMode(active: Boolean) {
            val action: String = if (active) {
                VoipLib.register()
                "tv enable call"
            } else {
                VoipLib.unregister()
                "tv disable call"
            }
            trackAction("tv", action)
        }

        private inner class VoipStatusBroadcastReceiver : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action != null && intent.action == "com.calmelor.voip.VoipService") {
                    // Requires the state extra; if a matching broadcast lacks it, !! throws here.
                    showVoipStatus(intent.getStringExtra("com.calmelor.voip.VoipService.STATE")!!)
                }
            }
        }
    }

    companion object {
        /**
         * Action ids, compared as Long in the click handlers. OPEN_STREAM and BACK share 5, but
         * they are never checked in the same handler. GROUP_RADIO_BUTTON is a check-set id, not an
         * action id.
         */
        private var OPEN = 1
        private var SETTINGS = 3
        private var SETTING_CALL = 4
        private var GROUP_RADIO_BUTTON = 2
        /**
         * Index of the entrance used everywhere in the fragment; only the first entry of the list
         * is ever read.
         */
        private const val FIRST_INTERCOM = 0;
        private const val LOGOUT = 0;
        private var OPEN_STREAM = 5
        private var BACK = 5
    }

}
