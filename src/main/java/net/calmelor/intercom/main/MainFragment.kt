/*
 * Shows the user's entrances as a pull-to-refresh list, with the first entrance shown as a large
 * card that a child fragment hosts in the list's top header. A presenter given through
 * setPresenter drives it. The fragment passes lifecycle events, refreshes and taps to the
 * presenter, and the presenter calls back into view methods such as setLoadingIndicator,
 * showEntrances, showNoEntrances and buildBanner. The view fields are filled in onCreateView, so
 * these callbacks must come after it. Each non-empty showEntrances call rebuilds the headers, the
 * footer, the card and the adapter rows, and tapping a row or the card leads through
 * loadEntranceDetails to showEntranceDetails.
 */
package net.calmelor.intercom.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener

import com.google.android.material.snackbar.Snackbar

import java.util.ArrayList
import java.util.LinkedList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import net.calmelor.intercom.BlockInfo
import net.calmelor.intercom.MainApplication
import net.calmelor.intercom.R
import net.calmelor.intercom.adapters.EntrancesListAdapter
import net.calmelor.intercom.commoncode.analytics.AppAnalyticTracker
import net.calmelor.intercom.commoncode.models.TdApi.Entrances
import net.calmelor.intercom.entrance.EntranceActivity
import net.calmelor.intercom.entrancePreview.MainEntrancePresenter
import net.calmelor.intercom.entrancePreview.MainEntranceView
import net.calmelor.intercom.main.lkapp.LkappActivity
import net.calmelor.intercom.utils.Utils
import net.calmelor.intercom.utils.Utils.getHorizontalMargin

/**
 * Фрагмент отображения списка подъездов пользователя
 */
class MainFragment : Fragment(), MainContract.View, OnRefreshListener {

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Nothing happens here before onCreateView has created the adapter.
        mListAdapter?.let {
            // If no entrances are loaded yet (no rows and no card), showing the tab does not
            // trigger a refresh.
            if (it.list.isEmpty() && mMainEntrance == null) {
                return
            }
            // При открытии вкладки - обновить список
            if (!hidden) {
                // Hiding the tab does nothing; only becoming visible starts a reload.
                updateFromApi()
            }
        }
    }

    /**
     * The presenter gets only the codes, while the card fragment also gets the data; the card is
     * null until showEntrances has run once.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mPresenter?.result(requestCode, resultCode)
        mMainEntranceView?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Stays null until setPresenter is called; every use goes through ?. so calls made before that
     * are skipped silently.
     */
    private var mPresenter: MainContract.Presenter? = null

    /*
     * UI
     */
    private var mNoEntrancesView: View? = null
    private var mEntrancesView: View? = null
    private var mProgressBar: ProgressBar? = null
    private var mRefreshLayout: SwipeRefreshLayout? = null
    private var mListView: ListView? = null
    private var mSubHeader: View? = null
    private var mMainHeader: CoordinatorLayout? = null
    private var mFooter: View? = null
    private var mEntranceText1: TextView? = null
    private var mEntranceText2: TextView? = null
    private var mEntranceButton: ImageView? = null

    /**
     * Holds only the entrances after the first one, because the first is shown in the card.
     */
    private var mListAdapter: EntrancesListAdapter? = null

    /**
     * Set by showEntrances and cleared by showNoEntrances and showLoadingError; onHiddenChanged
     * reads it to tell whether anything has been loaded.
     */
    private var mMainEntrance: Entrances? = null
    private var mMainEntranceView: MainEntranceView? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.main_fragment, container, false)

        // The cast needs the host activity to be an AppCompatActivity, otherwise it throws
        // ClassCastException.
        AppAnalyticTracker.instance(MainApplication.instance).setActivityName(requireActivity() as AppCompatActivity, "Главная")

        // Set up list view
        mListView = root.findViewById<ListView>(R.id.list_view)
        // getItemAtPosition goes through the ListView's wrapped adapter, so positions taken up by
        // headers are accounted for; headers and footer are added as not selectable, so only
        // entrance rows reach this cast.
        mListView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
                val entrances = mListView!!.getItemAtPosition(i) as Entrances
                mPresenter?.loadEntranceDetails(entrances)
            }
        }
        // Starts with an empty LinkedList; rows are filled in later by showEntrances.
        mListAdapter = object : EntrancesListAdapter(requireContext(), LinkedList(), this@MainFragment) {

        }
        mListView!!.adapter = mListAdapter

        // Set up no entrances view
        mNoEntrancesView = root.findViewById(R.id.noEntrances)

        // Set up entrances view
        mEntrancesView = root.findViewById(R.id.entrancesView)

        // Set up progress indicator
        mProgressBar = root.findViewById<ProgressBar>(R.id.progress)

        // Set up pull to refresh
        mRefreshLayout = root.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        // A swipe calls onRefresh, which reloads through updateFromApi.
        mRefreshLayout!!.setOnRefreshListener(this)

        // Runs only if setPresenter was called before the view was created.
        mPresenter?.requestPermission()

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Called once the view exists, so that presenter callbacks can find their views.
        mPresenter?.start()
        mPresenter?.checkIsAbonent()
    }

    override fun showRequestPermission() {
        Utils.showRequestPermission(requireActivity())
    }

    override fun showLkappOnboarding() {
        startActivity(Intent(requireContext(), LkappActivity::class.java))
    }

    override fun setPresenter(presenter: MainContract.Presenter) {
        mPresenter = presenter
    }

    /**
     * Reports isAdded, so a presenter can check whether the fragment is still attached before
     * touching its views.
     */
    override val isActive: Boolean get() {
        return isAdded
    }

    override fun onRefresh() {
        updateFromApi()
    }

    /**
     * The coroutine runs on the main thread in GlobalScope, so it is not cancelled when this
     * fragment is destroyed.
     */
    private fun updateFromApi() {
        Dispatchers.Main.also {
            GlobalScope.launch(it) {
                mPresenter?.loadFromApi()
            }
        }
    }

    override fun updateFailed() {
        Utils.showToast(requireContext().getString(R.string.entrance_load_failed), Toast.LENGTH_SHORT)
    }

    override fun hideRefreshing() {
        // Stops the spinner that the swipe gesture started; the view must already be created.
        mRefreshLayout!!.isRefreshing = false
    }

    /**
     * Hiding the progress bar does not bring back either content view; showEntrances or
     * showNoEntrances must follow.
     */
    override fun setLoadingIndicator(active: Boolean) {
        mProgressBar!!.visibility = if (active) View.VISIBLE else View.GONE
        if (active) {
            mEntrancesView!!.visibility = View.GONE
            mNoEntrancesView!!.visibility = View.GONE
        }
    }

    override fun clearListView() {
        // mEntrancesView being set shows that onCreateView has run; removing a header or footer
        // that is not attached has no effect.
        if (mEntrancesView != null) {
            mListView!!.removeHeaderView(mSubHeader)
            mListView!!.removeFooterView(mFooter)
            mListView!!.removeHeaderView(mMainHeader)
            // The card fragment stays attached here; showEntrances removes it before adding a new
            // one.
            mListAdapter!!.clear()
        }
    }

    override fun showNoEntrances() {
        mMainEntrance = null
        mEntrancesView!!.visibility = View.GONE
        mNoEntrancesView!!.visibility = View.VISIBLE
    }


    /**
     * Заполнение и показ списка подъездов
     *
     * @param entrances - список всех подъездов
     */
    override fun showEntrances(entrances: List<Entrances>) {
        // An empty list leaves whatever is on screen unchanged.
        if (entrances.isEmpty()) {
            return
        }
        // сброс текущего списка
        clearListView()
        // выбор подъезда для показа в большой карточке
        mMainEntrance = entrances[0]
        mMainEntrance?.also { mainEntrance ->
            val blockInfo = BlockInfo(mainEntrance)
            // The previous main entrance view is removed, and so destroyed, before a new one
            // replaces it in the header.
            mMainEntranceView?.let { childFragmentManager.beginTransaction().remove(it).commitNowAllowingStateLoss() }
            mMainEntranceView = MainEntranceView.newInstance(mainEntrance, blockInfo)
        }
        // The container id comes from the clock, in the range 0 to 9999; for example, a time
        // ending in 12345 gives 2345.
        val id = (System.currentTimeMillis() % 10000).toInt()
        mMainHeader = CoordinatorLayout(requireActivity())
        mMainHeader!!.id = id

        // Added before showMainEntrance adds the sub header, so the card is the topmost header; it
        // is not selectable.
        mListView!!.addHeaderView(mMainHeader, null, false)
        // commitNowAllowingStateLoss runs the replace immediately, so the views of
        // mMainEntranceView can be looked up further down in this method. The card is this
        // fragment's child, as its header is.
        childFragmentManager.beginTransaction().replace(
                mMainHeader!!.id,
                mMainEntranceView!!
        ).commitNowAllowingStateLoss()
        // The presenter created for the card is not kept in a field here.
        MainEntrancePresenter(mMainEntranceView!!)

        // показ добавочной карточки
        showMainEntrance()
        // записать список остальных подъездов
        // (without the main one; the caller's list stays whole, as the banner is built from it)
        mListAdapter!!.clear()
        // For example, with three entrances the card shows entrances[0] and the adapter gets the
        // other two as rows.
        mListAdapter!!.addAll(entrances.drop(1))
        // With a single entrance, the sub header and footer are taken away again, so only the card
        // remains.
        if (mListAdapter!!.count == 0) {
            mListView!!.removeHeaderView(mSubHeader)
            mListView!!.removeFooterView(mFooter)
        }
        mEntrancesView!!.visibility = View.VISIBLE
        mNoEntrancesView!!.visibility = View.GONE

        // действия при нажатии на карточку
        mPresenter?.also { presenter ->
            mMainEntrance?.also { mainEntrance ->
                val intercomOnClick = View.OnClickListener { presenter.loadEntranceDetails(mainEntrance) }
                // requireView succeeds because the commit above has already created the card's
                // view; it would throw otherwise.
                mEntranceText1 = mMainEntranceView!!.requireView().findViewById<TextView>(R.id.button_text1)
                mEntranceText2 = mMainEntranceView!!.requireView().findViewById<TextView>(R.id.button_text2)
                mEntranceButton = mMainEntranceView!!.requireView().findViewById<ImageView>(R.id.imgView)
                mEntranceText1!!.setOnClickListener(intercomOnClick)
                mEntranceText2!!.setOnClickListener(intercomOnClick)
                mEntranceButton!!.setOnClickListener(intercomOnClick)
            }

        }
    }

    /**
     * Установка заглушки для главного подъезда
     */
    private fun showMainEntrance() {
        // The margin measured from this fragment's own cardView is applied to the adapter rows,
        // the sub header and the footer, so that they line up with it.
        val mainCard = requireView().findViewById<CardView>(R.id.cardView)
        val horizontalMargin = getHorizontalMargin(mainCard)
        mListAdapter!!.setHorizontalMargin(horizontalMargin)
        val inflater = LayoutInflater.from(context)
        // Inflated again on each call with no parent; only the inner cardView's layout params are
        // changed, and these come from its parent in the inflated layout.
        mSubHeader = inflater.inflate(R.layout.list_header, null)
        mFooter = inflater.inflate(R.layout.list_footer, null)
        val cardSubHeader = mSubHeader!!.findViewById<View>(R.id.cardView)
        val cardFooter = mFooter!!.findViewById<View>(R.id.cardView)
        val paramsHeader = cardSubHeader.layoutParams as MarginLayoutParams
        val paramsFooter = cardFooter.layoutParams as MarginLayoutParams
        paramsHeader.rightMargin = horizontalMargin
        paramsHeader.leftMargin = horizontalMargin
        paramsFooter.rightMargin = horizontalMargin
        paramsFooter.leftMargin = horizontalMargin
        // Only the footer gets a bottom margin, which spaces the end of the list.
        paramsFooter.bottomMargin = horizontalMargin
        mListView!!.addHeaderView(mSubHeader, null, false)
        mListView!!.addFooterView(mFooter, null, false)
    }

    /**
     * Открытие экрана подъезда
     *
     * @param entrance подъезд
     */
    override fun showEntranceDetails(entrance: Entrances) {
        val intent = Intent(
                context,
                EntranceActivity::class.java
        )
        // Only the entrance UID is passed, under this key.
        intent.putExtra("EXTRA_PARAM_ENTRANCE", entrance.ENTRANCE_UID)
        startActivity(intent)
    }

    override fun showLoadingError() {
        mMainEntrance = null
        val string = getString(R.string.entrances_list_load_failed)
        val view = requireView()
        // The indefinite snackbar stays until dismissed; its retry calls loadEntrances, not
        // loadFromApi as a swipe does.
        Snackbar.make(view.findViewById(R.id.coordinatorLayout), string, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.retry) {
                    mPresenter?.loadEntrances()
                }.show()
    }

    override fun buildBanner(blockList: List<BlockInfo>) {
        if (blockList.isEmpty()) {
            return
        }

        // The address of the first block is used, or empty text when it is null.
        var address = blockList[0].entrance.ADDRESS
        if (address == null) {
            address = ""
        }

        if (blockList.size != 1) {
            // For example, with three blocks the banner_addition string is formatted with "2" and
            // appended after a space.
            address += " " + getString(R.string.banner_addition, "" + (blockList.size - 1))
        }
        // view is null once the fragment's view is destroyed, and in that case no banner is built.
        val mainParent = view?.findViewById<ViewGroup>(R.id.main_parent)
        mainParent?.let {
            val blockInfo = blockList[0]
            blockInfo.buildBanner(requireContext(), it, address)
        }
    }

    companion object {
        private val TAG = MainFragment::class.java.simpleName

        /**
         * Создание нового экземпляра фрагмента
         *
         * @return - новый экземпляр
         */
        @JvmStatic
        fun newInstance(): MainFragment {
            // No arguments bundle is set; the presenter must be given separately through
            // setPresenter.
            return MainFragment()
        }
    }
}
