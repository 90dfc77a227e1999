/*
 * Shows the call archive in a RecyclerView. Each time the fragment becomes visible, it puts a new
 * empty SectionAdapter on the list and starts the presenter. The presenter then calls back into
 * the view methods here. insertListFromApi splits the received calls into three sections (today,
 * yesterday and all the rest) and gives them to the adapter. Every view method looks up widgets
 * through requireView, so it may only be called while the fragment's view exists.
 */
package net.calmelor.intercom.callArchive

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import net.calmelor.intercom.MainApplication
import net.calmelor.intercom.R
import net.calmelor.intercom.callArchive.list.Section
import net.calmelor.intercom.callArchive.list.SectionAdapter
import net.calmelor.intercom.commoncode.analytics.AppAnalyticTracker
import net.calmelor.intercom.commoncode.models.TdApi.CallInfo
import net.calmelor.intercom.isDateEqual
import net.calmelor.intercom.utils.Utils

/**
 * Фрагмент, отображающий список звонков за последнюю пару месяцев
 * сгруппированных по дням в [SectionAdapter]
 * Здесь содержится только описание ui списк сам наполняется и им управляет [CallsArchivePresenter]
 */
class CallsArchiveFragment : Fragment(), CallsArchiveContract.View {

    /**
     * Set through setPresenter from CallsArchivePresenter's init block. It must be set before the
     * fragment is first shown, because onHiddenChanged calls start on it.
     */
    lateinit var mPresenter: CallsArchiveContract.Presenter
    /**
     * Rebuilt on every show. Until the first show it is unset, and insertListFromApi would throw.
     */
    private lateinit var adapter: SectionAdapter

    companion object {
        /**
         * How many months back the presenter's first request reaches.
         */
        const val RANGE = 2

        fun newInstance() = CallsArchiveFragment()
    }

    override fun isActive(): Boolean {
        // The presenter checks this in its network callbacks and drops the result if the fragment
        // is no longer added.
        return isAdded
    }

    override fun showLoading(isLoading: Boolean) {
        if (isLoading) {
            requireView().findViewById<ProgressBar>(R.id.lazyProgress).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ProgressBar>(R.id.lazyProgress).visibility = View.GONE
        }
    }

    // тут следим толи фрагмент скрыт или нет и вызываем презентер
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Becoming visible resets the list to empty before start reloads it, so results from
        // earlier shows are not kept.
        if (!hidden){
            val data = ArrayList<Section>()
            adapter = SectionAdapter(data)
            requireView().findViewById<RecyclerView>(R.id.rvArchive).layoutManager = LinearLayoutManager(this.requireActivity())
            requireView().findViewById<RecyclerView>(R.id.rvArchive).adapter = adapter
            mPresenter.start()
        }else{
        // Hiding only hides the card and leaves the adapter's data in place.
        requireView().findViewById<CardView>(R.id.cardView).visibility = View.INVISIBLE
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        AppAnalyticTracker.instance(MainApplication.instance).setActivityName(requireActivity() as AppCompatActivity, "Архив звонков")
        // просто инфлейтим вью
        return inflater.inflate(R.layout.call_archive_fragment, container, false)
    }

    // получаем список от api и распределяем по дням
    override fun insertListFromApi(list: ArrayList<CallInfo>, currentPage: String, pageCount: String) {
        val newSections = ArrayList<Section>()
        if (list.isNotEmpty()) {
            // The card is shown only for a non-empty answer. An empty answer leaves the card as it
            // was.
            requireView().findViewById<CardView>(R.id.cardView).visibility = View.VISIBLE
            // An earlier empty answer's message goes away.
            requireView().findViewById<TextView>(R.id.emptyMsg).visibility = View.GONE
        }

        // Pass 1 collects today's calls, pass 2 yesterday's calls, and pass 3 (date null) takes
        // whatever is left.
        for (i in 1..3) {
            val tempList = ArrayList<CallInfo>()
            val date: Calendar? = when (i) {
                1 -> Calendar.getInstance()

                2 -> {
                    val calendar = Calendar.getInstance()
                    // Calendar.DATE subtraction rolls over month and year boundaries.
                    calendar.add(Calendar.DATE, -1)
                    calendar
                }

                else -> null
            }
            val section = Section()

            // Each pass scans what remains, since matched calls are removed at the end of the
            // previous pass.
            var callInfoList = ArrayList<CallInfo>(list)
            for (callInfo in callInfoList) {
                val callInfoDate = callInfo.startTime
                // On pass 3 the first element triggers taking the whole remainder at once. With
                // nothing left, the loop body never runs and the section is empty.
                if (i == 3 && date == null) {
                    // всё, что осталось после сегодня и вчера
                    tempList.addAll(callInfoList)
                    break
                } else if (date != null) {

                    if (callInfoDate.isDateEqual(date)) {

                        tempList.add(callInfo)
                    }
                } else {
                    break
                }

            }
            // The third section has a null date.
            section.date = date
            section.list = ArrayList(tempList)
            // removeAll works by equality, so later passes see only unmatched calls. For example,
            // with 5 calls of which 2 are today and 1 is yesterday, the sections hold 2, 1 and 2.
            list.removeAll(tempList)
            newSections.add(section)

        }
        // Always three sections, even when every one of them is empty.
        adapter.setList(newSections)

    }

    override fun showError(msg: String) {
        Utils.showToast(msg, Toast.LENGTH_LONG)
    }

    override fun showEmptyMsg() {
        // Only reveals the message. insertListFromApi hides it again when a later answer has
        // calls.
        requireView().findViewById<TextView>(R.id.emptyMsg).visibility = View.VISIBLE
    }

    override fun setPresenter(presenter: CallsArchiveContract.Presenter) {
        mPresenter = presenter
    }
}
