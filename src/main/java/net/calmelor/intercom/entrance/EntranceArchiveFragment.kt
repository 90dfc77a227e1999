/*
 * Shows an entrance with archive as two swipeable tabs: an EntranceFragment first and an
 * ArchiveFragment second, each paired with its own presenter when the view is created. It installs
 * the layout's pagerToolBar as the activity's action bar with an Up arrow and white text, then
 * links a TabLayout to the ViewPager. Activity results from the player are routed by result code
 * to one of the two presenters.
 */
package net.calmelor.intercom.entrance

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import net.calmelor.intercom.R
import net.calmelor.intercom.entrance.arch.ArchiveFragment
import net.calmelor.intercom.entrance.arch.ArchivePresenter
import net.calmelor.intercom.entrancePreview.player.PlayerView

/**
 * Отображает экран домофона с архивом.
 */
class EntranceArchiveFragment : Fragment() {
    private lateinit var archPresenter: ArchivePresenter
    private lateinit var entrancePresenter: EntrancePresenter
    /**
     * Both child fragments are built with the parent, so these same instances back the tabs and
     * are the ones handed to the presenters.
     */
    private val mEntranceFragment = EntranceFragment.newInstance()
    private val mArchFragment = ArchiveFragment.newInstance()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.entrance_archive_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The lateinit presenters exist only after onViewCreated, and onActivityResult relies on
        // that order.
        archPresenter = ArchivePresenter(mArchFragment)
        entrancePresenter = EntrancePresenter(mEntranceFragment)
        super.onViewCreated(view, savedInstanceState)
        // The cast requires the host activity to be an AppCompatActivity; otherwise it throws
        // ClassCastException.
        val appCompatActivity: AppCompatActivity = activity as AppCompatActivity
        appCompatActivity.setSupportActionBar(requireView().findViewById(R.id.pagerToolBar))
        val supportActionBar = appCompatActivity.supportActionBar
        val mListFragments = ArrayList<Fragment>()
        // Insertion order sets tab order: position 0 is the EntranceFragment and position 1 the
        // ArchiveFragment, matching the RTSP and HLS titles in EntranceAdapter.
        mListFragments.add(mEntranceFragment)
        mListFragments.add(mArchFragment)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        requireView().findViewById<Toolbar>(R.id.pagerToolBar).setSubtitleTextColor(
            ContextCompat.getColor(
                requireContext(),
                android.R.color.white
            )
        )
        requireView().findViewById<Toolbar>(R.id.pagerToolBar).setTitleTextColor(
            ContextCompat.getColor(
                requireContext(),
                android.R.color.white
            )
        )
        // The pages are this fragment's children, so they are restored and removed with it.
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = EntranceAdapter(
            childFragmentManager, mListFragments
        )
        requireView().findViewById<TabLayout>(R.id.tabLayout)
            .setupWithViewPager(requireView().findViewById(R.id.viewPager))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // RESULT_HLS goes to the archive presenter and RESULT_RTSP to the entrance presenter; any
        // other result code is dropped.
        if (resultCode == PlayerView.RESULT_HLS) {
            archPresenter.setActivityResult(requestCode, resultCode, data)
        } else if (resultCode == PlayerView.RESULT_RTSP) {
            entrancePresenter.setActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        fun newInstance(): EntranceArchiveFragment {
            return EntranceArchiveFragment()
        }
    }
}
