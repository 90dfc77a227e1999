/*
 * Shows one stored entrance and lets the user turn its notification and widget membership on or
 * off. onViewCreated sets the landscape margins and then calls the presenter's start, which leads
 * to updateUi. updateUi reads the entrance uid from the host activity's intent and loads the row
 * on the IO dispatcher. It then calls checkBlocks, which calls back into buildBanner,
 * addMainFragment and showUi, and afterwards wires the two switches to their ExtensionsPreferences
 * sets. Activity results are forwarded to the child MainEntranceView.
 */
package net.calmelor.intercom.entrance

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.google.android.material.snackbar.Snackbar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.calmelor.intercom.BlockInfo
import net.calmelor.intercom.MainApplication
import net.calmelor.intercom.R
import net.calmelor.intercom.commoncode.analytics.AppAnalyticTracker
import net.calmelor.intercom.commoncode.models.TdApi.Entrances
import net.calmelor.intercom.entrancePreview.MainEntrancePresenter
import net.calmelor.intercom.entrancePreview.MainEntranceView
import net.calmelor.intercom.extensions.AppWidget
import net.calmelor.intercom.extensions.NotificationService
import net.calmelor.intercom.preferences.ExtensionsPreferences
import net.calmelor.intercom.utils.Utils

/**
 * Фрагмент отображения одного домофона или видеокамеры с настройками уведомлений и виджета.
 */
class EntranceFragment : Fragment(), EntranceContract.View {

    /**
     * Filled in by EntrancePresenter's init through setPresenter. Every use goes through ?., so
     * calls made before then do nothing.
     */
    private var mPresenter: EntranceContract.Presenter? = null
    /**
     * Stays null until updateUi loads it, and also when no stored entrance matches the uid.
     */
    private var mEntrance: Entrances? = null

    /**
     * Child created by addMainFragment. Until then it is null, and setActivityResult forwards
     * nothing.
     */
    private var mEntranceFragment: MainEntranceView? = null
    /**
     * Both switches are looked up in the activity's view hierarchy inside updateUi, not in this
     * fragment's view.
     */
    private var mNotificationSwitch: Switch? = null
    private var mWidgetSwitch: Switch? = null


    companion object {

        private val TAG = EntranceFragment::class.java.simpleName
        @JvmStatic
        fun newInstance(): EntranceFragment = EntranceFragment()
        /**
         * Key of the intent extra that updateUi reads as the uid of the entrance to load.
         */
        const val EXTRA_PARAM_ENTRANCE = "EXTRA_PARAM_ENTRANCE"

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.entrance_fragment, container, false)
    }

    override fun setActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mEntranceFragment?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        setActivityResult(requestCode, resultCode, data)
    }

    private fun setSwitchListener(entrance: Entrances?, pref: ExtensionsPreferences, switchView: Switch) {
        // One listener serves both switches. It also fires when isChecked is set from code.
        switchView.setOnCheckedChangeListener { _, isChecked ->

            if (isChecked && pref.isFull()) {
                // Turning a switch on is refused while the preference set is full. The listener is
                // off during the reset, so nothing is removed, tracked or refreshed for it.
                switchView.setOnCheckedChangeListener(null)
                switchView.isChecked = false
                setSwitchListener(entrance, pref, switchView)
                val msg = getString(R.string.notify_full_message)
                Utils.showToast(msg, Toast.LENGTH_LONG)
                return@setOnCheckedChangeListener
            }

            if (isChecked) {
                // Only reached when isChecked is true, so entrance!! depends on updateUi having
                // loaded a non-null entrance. The set stores the serialized form, while removal
                // passes the object itself.
                pref.addEntrance(entrance!!.serialize())

            } else {
                pref.removeEntrance(entrance)
            }

            // The switch's id decides which analytics category is tracked and what is refreshed
            // afterwards: the notification service or the widgets.
            if (switchView.id == R.id.switch_notify_state) {

                val tracker = AppAnalyticTracker.instance(MainApplication.instance)
                // This is the same view as switchView, so its isChecked matches the listener's
                // isChecked at this point.
                tracker.trackAction("notifications", if (mNotificationSwitch!!.isChecked)
                    "notification entrance added"
                else
                    "notification entrance removed")

                // Started again after every change so the notification side sees the updated set.
                NotificationService.start(context)

            } else if (switchView.id == R.id.switch_widget_state) {

                val tracker = AppAnalyticTracker.instance(MainApplication.instance)
                tracker.trackAction("widget", if (mWidgetSwitch!!.isChecked) "widget entrance added" else "widget entrance removed")

                // Refreshes every widget, not only the ones showing this entrance.
                AppWidget.globalUpdate(context)
            }
        }
    }

    /**
     * The presenter checks this before each call it makes into the view.
     */
    override fun isActive(): Boolean {
        return isAdded
    }


    override fun buildBanner(block: BlockInfo) {
        // Without a view or a blockBanner container, no banner is built.
        val block_banner = view?.findViewById<ViewGroup>(R.id.blockBanner)
        block_banner?.let {
            // A rerun of checkBlocks (retry) builds the banner anew in place of the shown one.
            it.removeAllViews()
            // A null ADDRESS is passed on as an empty string.
            block.buildBanner(requireContext(), it, block.entrance.ADDRESS ?: "")
        }
    }

    override fun addMainFragment(snapUri: String) {
        // Requires mEntrance, which updateUi sets before checkBlocks leads here. Each call replaces
        // the child in R.id.mainEntrance.
        mEntranceFragment = MainEntranceView.newInstance(mEntrance!!, BlockInfo(mEntrance!!))


        // The commit runs synchronously, so the child is in place when this returns. It also works
        // after the state has been saved.
        childFragmentManager
                .beginTransaction()
                .replace(R.id.mainEntrance, mEntranceFragment!!)
                .commitNowAllowingStateLoss()

        // The new presenter is not kept; it is constructed only for what its constructor does with
        // the child view.
        MainEntrancePresenter(mEntranceFragment!!)
    }

    override fun setPresenter(presenter: EntranceContract.Presenter) {
        this.mPresenter = presenter
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Landscape margins are applied here only once, at view creation; onConfigurationChanged
        // keeps them in step afterwards.
        if (Utils.isLandscapeEnable(requireContext())) {
            val cardView = this.view!!.findViewById<LinearLayout>(R.id.entranceParent)
            val params = cardView.layoutParams as FrameLayout.LayoutParams
            setLandConfig(params)
        }

        // Runs after the margins are set. start calls updateUi only while the fragment is added.
        mPresenter?.start()
    }

    private fun setLandConfig(lp: FrameLayout.LayoutParams) {
        // getDimension returns pixels as a Float, and toInt truncates it; for example 24.75
        // becomes 24.
        lp.leftMargin = resources.getDimension(R.dimen.land_margin).toInt()
        lp.rightMargin = resources.getDimension(R.dimen.land_margin).toInt()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val cardView = this.view!!.findViewById<LinearLayout>(R.id.entranceParent)
        val params = cardView.layoutParams as FrameLayout.LayoutParams

        // Any other orientation value leaves the current margins unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandConfig(params)
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.leftMargin = 0
            params.rightMargin = 0
        }
    }

    override fun showUriLoadingError() {

        // Snackbar.make needs a view to attach to, so nothing is shown once the view is gone.
        if (view == null) {
            return
        }

        val msg = getString(R.string.entrances_list_camera_uri_load_failed)
        // The snackbar stays until it is dismissed or Retry is tapped. Retry runs checkBlocks
        // again with the loaded entrance, which rebuilds the banner and replaces the main child.
        val snack = Snackbar.make(view!!, msg, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.retry, object: View.OnClickListener{
                    override fun onClick(view: View?) {
                        mPresenter?.checkBlocks(mEntrance!!)
                    }
                })

        snack.show()

    }

    override fun showLoading() {
        // The progress bar is only touched while the fragment is attached.
        if (isAdded) {
            val progressBar = view!!.findViewById<ProgressBar>(R.id.progressBar)
            progressBar.visibility = View.VISIBLE
        }
    }

    override fun hideLoading() {
        if (isAdded) {
            val progressBar = view!!.findViewById<ProgressBar>(R.id.progressBar)
            progressBar.visibility = View.GONE
        }
    }

    override fun showUi() {
        // Both containers stay hidden until checkBlocks has built their content.
        val settingEntrance = view!!.findViewById<View>(R.id.detailSettings)
        settingEntrance.visibility = View.VISIBLE

        val mainEntrance = view!!.findViewById<FrameLayout>(R.id.mainEntrance)
        mainEntrance.visibility = View.VISIBLE
    }

    override fun updateUi() {
        // Cancelled with the fragment's view, so requireActivity and context!! below never run on a
        // detached fragment.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {

            // this call is executed on the main thread
            val uid = requireActivity().intent?.getStringExtra(EXTRA_PARAM_ENTRANCE)
                    ?: throw IllegalArgumentException("Required value was null.")

            // Загрузка домофона из базы данных в фоновом потоке
            mEntrance = withContext(Dispatchers.IO) {

                val db = MainApplication.instance.database
                db.dataAccessObject().getEntrances(uid)

            }
            // An uid that matches no stored entrance (one gone since it was put on a widget or the
            // notification) closes the screen. The banner and main view are built before the
            // switches are wired.
            if (mEntrance == null) return@launch requireActivity().finish()
            mPresenter?.checkBlocks(mEntrance!!)
            mNotificationSwitch = requireActivity().findViewById(R.id.switch_notify_state)
            mWidgetSwitch = requireActivity().findViewById(R.id.switch_widget_state)

            /* Проверяем, включены ли у данного домофона уведомления, если так, то устанавливаем соответствующее состояние переключателя */
            var pref = ExtensionsPreferences(context!!, ExtensionsPreferences.NOTIFICATION)
            // The switch is checked before its listener is attached, so setting the saved state
            // does not add the entrance again, track an action or restart anything.
            if (pref.hasEntrance(mEntrance)) {
                mNotificationSwitch!!.isChecked = true
            }
            setSwitchListener(mEntrance, pref, mNotificationSwitch!!)

            /* Проверяем, включены ли у данного домофона виджеты, если так, то устанавливаем соответствующее состояние переключателя */
            pref = ExtensionsPreferences(context!!, ExtensionsPreferences.WIDGET)
            if (pref.hasEntrance(mEntrance)) {
                mWidgetSwitch!!.isChecked = true
            }
            setSwitchListener(mEntrance, pref, mWidgetSwitch!!)
            // Hides the progress bar only after both switches reflect the stored state.
            mPresenter?.setLoading(false)
        }
    }
}
