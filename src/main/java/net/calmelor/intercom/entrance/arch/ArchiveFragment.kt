/*
 * Hosts the archive screen: a date picker, a child player and a button that plays the archive from
 * the picked time. The flow starts in onViewCreated, which calls the presenter's start. When the
 * fragment is added, start calls back into updateUI, which mounts the picker and an empty player,
 * then requests a window beginning 15 minutes ago. On success, the first request mounts a new
 * player, while button requests hand the address to the already mounted player's presenter. Both
 * paths read mPlayerFragment, so updateUI must run before them.
 */
package net.calmelor.intercom.entrance.arch

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment

import java.util.Calendar

import net.calmelor.intercom.HlsRequestResultListener
import net.calmelor.intercom.R
import net.calmelor.intercom.entrance.arch.picker.PickerFragment
import net.calmelor.intercom.entrancePreview.player.PlayerView
import net.calmelor.intercom.utils.Utils

class ArchiveFragment : Fragment(), ArchiveContract.View {

    private lateinit var mPlayerFragment: PlayerView
    private lateinit var entranceUid: String
    /**
     * Built with the fragment and reused on every mount, so the button reads the date from this
     * same instance.
     */
    private val  mPicker = PickerFragment.newInstance()

    /**
     * Null until ArchivePresenter's constructor calls setPresenter, and every call through it is
     * skipped while it is null.
     */
    var mPresenter: ArchivePresenter? = null

    companion object {
        fun newInstance(): ArchiveFragment {
            return ArchiveFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.archive_fragment, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes the four-character text "null" rather than an exception.
        entranceUid = requireActivity().intent.getStringExtra("EXTRA_PARAM_ENTRANCE").toString()
    }

    /**
     * Calling with no arguments uses the contract's defaults of empty strings. Each call replaces
     * the child player with a new instance, and the synchronous commit means it is attached when
     * this returns.
     */
    override fun showPlayer(token: String?, uri: String?) {
        // the archive player, streamed over HLS
        mPlayerFragment = PlayerView.newInstance(uri, null, PlayerView.NONE_FULLSCREEN, false, "hls", token)
        childFragmentManager
            .beginTransaction()
            .replace(R.id.playerContainer, mPlayerFragment)
            .commitNowAllowingStateLoss()
    }

    override fun updateUI() {

        // The commit is synchronous, so the picker is attached before the button that reads it is
        // wired.
        childFragmentManager
            .beginTransaction()
            .replace(R.id.pickerView, mPicker)
            .commitNowAllowingStateLoss()

        view!!.findViewById<AppCompatButton>(R.id.btnLoadHls).setOnClickListener { showWithTime() }

        val startDate = Calendar.getInstance()
        // Calendar is lenient by default, so at 10:05 the minute becomes -10 and rolls back to
        // 09:50. With the presenter's 30 minutes, the requested window is 09:50 to 10:20.
        startDate.set(Calendar.MINUTE, startDate.get(Calendar.MINUTE) - 15)
        // Mounts an empty player so the lateinit mPlayerFragment exists before showWithTime,
        // setActivityResult or startHlsPlayer read it.
        showPlayer()
        mPresenter?.loadHlsUri(entranceUid,
            startDate,
            object : HlsRequestResultListener {
            override fun onSuccess(token: String?, uri: String?) {
                // This replaces the placeholder player with a new one built from the token and
                // address.
                showPlayer(token, uri)
            }

            override fun onFailure(message: String) {
                showError(message)
            }
            override fun onNotFound() {
                showError(getString(R.string.player_hls_not_found))
            }
        })
    }

    override fun showWithTime() {
        // The window starts at the picker's date, and the address goes to the existing player
        // instead of remounting it.
        mPresenter?.loadHlsUri(entranceUid, mPicker.getSelectedDate(), object : HlsRequestResultListener {
            override fun onSuccess(token: String?, uri: String?) {
                // A missing address is dropped without any message; a null token is passed
                // through.
                if (uri != null) {
                    mPlayerFragment.mPresenter.play(token, uri)
                }

            }

            override fun onFailure(message: String) {
                showError(message)
            }

            override fun onNotFound() {
                showError(getString(R.string.player_hls_not_found))
            }
        })
    }

    /**
     * ArchivePresenter.setActivityResult forwards here, and this hands the result to the child
     * player.
     */
    override fun setActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mPlayerFragment.onActivityResult(requestCode, resultCode, data)
    }

    override fun setPresenter(presenter: ArchiveContract.Presenter?) {
        // The cast accepts only an ArchivePresenter; null or any other implementation throws here.
        mPresenter = presenter as ArchivePresenter
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layout = this.view!!.findViewById<LinearLayout>(R.id.archParent)
        val params = layout.layoutParams as FrameLayout.LayoutParams
        // Margins are applied only when Utils reports landscape is enabled; otherwise the layout's
        // own margins stay.
        if (Utils.isLandscapeEnable(requireContext())) {
            setLandConfig(params)
        }

        // The view exists from this point, which updateUI needs for its view!! lookups.
        mPresenter?.start()
    }

    private fun setLandConfig(lp: FrameLayout.LayoutParams) {
        // The same dimension goes on both sides, and the shared LayoutParams object is edited in
        // place.
        lp.leftMargin = resources.getDimension(R.dimen.land_margin).toInt()
        lp.rightMargin = resources.getDimension(R.dimen.land_margin).toInt()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val layout = view!!.findViewById<LinearLayout>(R.id.archParent)
        val params: FrameLayout.LayoutParams  = layout.layoutParams as FrameLayout.LayoutParams
        // Orientations other than landscape and portrait leave the margins unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandConfig(params)
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.leftMargin = 0
            params.rightMargin = 0
        }
    }

    /**
     * The presenter checks this before starting a request and again before delivering its result.
     */
    override val isActive: Boolean
        get() = isAdded

    override fun startHlsPlayer(token: String, archUri: String) {
        mPlayerFragment.playHls(token, archUri)
    }

    override fun showError(message: String) {
        Utils.showToast(message, Toast.LENGTH_LONG)
    }

    override fun hideLoading() {
    // Does nothing once the fragment is detached, because view would be null.
    if (isAdded)
        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }

     override fun showLoading() {
    if (isAdded)
        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
    }

}
