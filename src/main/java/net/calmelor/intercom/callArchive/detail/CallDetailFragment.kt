/*
 * Displays one archived call. The call is read from the hosting activity's intent, and once the
 * view exists the fragment asks the presenter to start, which calls back into showUi. showUi fills
 * the title, address and start time and asks the presenter for the archive stream. The presenter
 * then answers through showPlayer, showError or showNotFoundMsg. setPresenter must run before
 * onViewCreated, or the lateinit read there throws.
 */
package net.calmelor.intercom.callArchive.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import net.calmelor.intercom.MainApplication
import net.calmelor.intercom.R
import net.calmelor.intercom.commoncode.analytics.AppAnalyticTracker
import net.calmelor.intercom.commoncode.models.TdApi.CallInfo
import net.calmelor.intercom.entrancePreview.player.PlayerView
import net.calmelor.intercom.utils.Utils

class CallDetailFragment : Fragment(), CallDetailContract.View {
    /**
     * Assigned only by setPresenter; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mPresenter: CallDetailContract.Presenter

    /**
     * Stays null when the intent holds no parcel under CALL_PARAM, and then showUi fills nothing
     * and sends no request.
     */
    var call: CallInfo? = null
    //region lifecycle methods

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.apply {
            // Read from the activity's intent, not from fragment arguments, since newInstance sets
            // no arguments.
            call = intent.getParcelableExtra(CALL_PARAM)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Records this screen's name for analytics each time the view is created.
        AppAnalyticTracker.instance(MainApplication.instance)
            .setActivityName(requireActivity() as AppCompatActivity, "Звонок подробно")
        return inflater.inflate(R.layout.call_detail_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mPresenter.start()
    }
    //endregion

    //region view methods

    override fun setPresenter(presenter: CallDetailContract.Presenter) {
        mPresenter = presenter
    }

    override fun showUi() {
        call?.also {
            // The request is only launched here; its result arrives on the main thread after this
            // method returns, so the text fields are filled first.
            mPresenter.loadHlsUri(it)

            val title = requireView().findViewById<TextView>(R.id.title)
            title.text = it.title
            val address = requireView().findViewById<TextView>(R.id.address)
            address.text = it.address
            val time = requireView().findViewById<TextView>(R.id.time)
            // The start time is shown as day.month.year hours:minutes, with two-digit fields.
            time.text = Utils.dateToString(it.startTime.time, "dd.MM.yyyy HH:mm")
        }
    }

    override fun showPlayer(token: String?, uri: String?) {
        // The player opens in normal, not fullscreen, mode, paused at position zero.
        val screenMode = PlayerView.NONE_FULLSCREEN
        val isPlaying = false
        val seekPosition = 0
        val isImageVisible = true
        // The player receives the archive address, the call image and the token, with the image visible.
        val fragment = PlayerView.newInstance(uri, call?.IMG, screenMode, isPlaying,
            "hls", token, seekPosition, isImageVisible)
        // This fragment's own fragment manager puts the player into a container inside its layout,
        // so a recreated activity restores the player only with this fragment and its view.
        childFragmentManager.beginTransaction()
            .replace(requireView().findViewById<FrameLayout>(R.id.player).id, fragment)
            .commitNowAllowingStateLoss()
    }

    override fun showError(msg: String) {
        Utils.showToast(msg, Toast.LENGTH_LONG)
    }

    override fun showNotFoundMsg() {
        Utils.showToast(Utils.getString(R.string.player_hls_not_found), Toast.LENGTH_LONG)
    }

    override fun isActive(): Boolean {
        // Lets the presenter drop a late result once this fragment is detached.
        return isAdded
    }
    //endregion

    companion object {
        /**
         * Intent extra key under which the activity receives the call.
         */
        const val CALL_PARAM = "call_param"

        fun newInstance(): CallDetailFragment {
            return CallDetailFragment()
        }
    }
}
