/*
 * A fragment that shows one entrance: its title, address, an open button, its block status and an
 * embedded child player fragment. newInstance packs the entrance and block info into arguments,
 * and onCreate unpacks them into mEntrance, mBlockInfo, the snapshot URI and the entrance uid.
 * setPresenter must run before startView, which starts the RTSP timer and the block check; the
 * presenter then calls back into showPlayer, showStatus or showError. onDestroy stops the timer
 * and removes the player.
 */
package net.calmelor.intercom.entrancePreview

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar

import net.calmelor.intercom.BlockInfo
import net.calmelor.intercom.OpenButton
import net.calmelor.intercom.R
import net.calmelor.intercom.commoncode.models.TdApi.Entrances
import net.calmelor.intercom.entrancePreview.player.PlayerView

class MainEntranceView : Fragment(), MainEntranceContract.View {


    private var isPlaying: Boolean = false
    private lateinit var mEntrance: Entrances
    private lateinit var mBlockInfo: BlockInfo

    private lateinit var mPresenter: MainEntrancePresenter
    private var mPlayerFragment: PlayerView? = null

    private var mSnapUri: String? = null
    private lateinit var mEntranceUid: String

    override fun isActive(): Boolean
        = isAdded

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            // newInstance always sets this argument; if it were absent, mEntrance would stay
            // uninitialized and the reads below would throw.
            bundle.getString(ENTRANCE_PARAM)?.let {
                mEntrance = Entrances.deserialize(it)
            }
            mBlockInfo = BlockInfo.deserialize(bundle.getString(BLOCK_INFO_PARAM).toString())

            // Only the first snapshot URL is used; a null or empty list leaves mSnapUri null.
            if (!mEntrance.SNAPSHOT_URLS.isNullOrEmpty()) {
                mSnapUri = mEntrance.SNAPSHOT_URLS!![0]
            }
            mEntranceUid = mEntrance.ENTRANCE_UID
            // newInstance never sets this key, so it is false unless the caller puts it into the
            // arguments.
            isPlaying = bundle.getBoolean("is_playing", false)
        }
    }

    override fun hasPlayingState(): Boolean {
        // Stays false until showPlayer has created a player.
        return if (mPlayerFragment != null) mPlayerFragment?.isPlaying()!! else false
    }

    override fun startView() {
        // mPresenter is lateinit, so setPresenter must already have run.
        mPresenter.startRtspTimer(mEntranceUid)
        mPresenter.checkBlock()
    }

    override fun showError() {
        // The snackbar stays until dismissed, and Retry asks the presenter to reload the RTSP URI
        // for the same entrance uid.
        Snackbar.make(requireActivity().findViewById(R.id.contentFrame), this.getText(R.string.entrance_load_failed), Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.retry) { mPresenter.loadRtspUri(mEntranceUid) }
                .show()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mPlayerFragment?.onActivityResult(requestCode, resultCode, data)
    }

    override fun showPlayer(uri: String) {

        // Presenter callbacks can arrive after the fragment is detached, when childFragmentManager
        // is no longer usable.
        if (!this.isAdded) {
            return
        }
        // With video blocked, the player gets an empty snapshot URI and is hidden right after it
        // is attached.
        if (mBlockInfo.isVideoBlocked()) {
            mSnapUri = ""
        }
        mPlayerFragment = PlayerView.newInstance(uri, mSnapUri,
                PlayerView.NONE_FULLSCREEN, isPlaying, "rtsp")
        // commitNow attaches the player synchronously, so hidePlayer below acts on an attached
        // fragment; allowing state loss lets this run after the state has been saved.
        childFragmentManager.beginTransaction().
                replace(R.id.frameMainEntrance, mPlayerFragment!!)
                .commitNowAllowingStateLoss()
        if (mBlockInfo.isVideoBlocked()) {
            mPlayerFragment?.hidePlayer()
        }
    }

    override fun setPresenter(presenter: MainEntranceContract.Presenter?) {
        // A null presenter throws IllegalStateException, and any other implementation fails the
        // cast; start is called at once.
        mPresenter = (presenter ?: throw IllegalStateException("View cannot be null!")) as MainEntrancePresenter
        mPresenter.start()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.main_entrance_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val context = requireContext()

        // The button is bound to this entrance uid and is disabled or enabled according to the
        // block info's button flag.
        OpenButton(context, requireView().findViewById<ImageButton>(R.id.mainEntranceBtn),
                mEntrance.ENTRANCE_UID, true, this, mBlockInfo.isBtnBlocked())
        val txtTitle = requireView().findViewById<TextView>(R.id.mainEntranceTitle)
        txtTitle.text = mEntrance.TITLE
        val txtAddress = requireView().findViewById<TextView>(R.id.mainEntranceAddress)
        txtAddress.text = mEntrance.ADDRESS

        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * The icon, the tint and the text colour all come from the block info's iconId and colorId
     * resources.
     */
    override fun showStatus() {
        val imgIcon = requireView().findViewById<ImageView>(R.id.iconStatus)
        imgIcon.setImageResource(mBlockInfo.iconId)

        requireView().findViewById<ImageView>(R.id.iconStatus).setColorFilter(ContextCompat.getColor(requireContext(), mBlockInfo.colorId))
        requireView().findViewById<TextView>(R.id.textStatus).setTextColor(ContextCompat.getColor(requireContext(), mBlockInfo.colorId))

        val txtStatus = requireView().findViewById<TextView>(R.id.textStatus)
        // A null accessInfo or comment leaves the status text empty.
        txtStatus.text = mBlockInfo.accessInfo?.COMMENT
    }

    override fun onDestroy() {
        super.onDestroy()
        // A view restored by the system has no presenter.
        if (::mPresenter.isInitialized) {
            mPresenter.stopRtspTimer()
        }
        // Removes the child player so it does not outlive this fragment's lifecycle.
        if (mPlayerFragment != null) {
            childFragmentManager.beginTransaction().remove(mPlayerFragment!!).commitAllowingStateLoss()
        }
    }

    companion object {

        /**
         * These keys are shared by newInstance and onCreate.
         */
        const val ENTRANCE_PARAM = "entrance"
        const val BLOCK_INFO_PARAM = "status"
        @JvmStatic
        fun newInstance(entrance: Entrances, blockInfo: BlockInfo): MainEntranceView {
            val fragment = MainEntranceView()
            val args = Bundle()

            args.putString(ENTRANCE_PARAM, entrance.serialize())
            args.putString(BLOCK_INFO_PARAM, blockInfo.serialize())
            fragment.arguments = args
            return fragment
        }
    }

}
