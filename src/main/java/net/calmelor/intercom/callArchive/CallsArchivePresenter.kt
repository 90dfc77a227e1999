/*
 * Loads the call archive for a date window and passes the result to the view. start sets the
 * window to the last RANGE months and requests it. loadNextDate moves the window further back.
 * Requests run asynchronously through Retrofit's enqueue. Their callbacks return early if the view
 * is no longer active; otherwise they deliver the list or an error and turn the loading indicator
 * off.
 */
package net.calmelor.intercom.callArchive

import java.util.Calendar
import net.calmelor.intercom.api.TdApi
import net.calmelor.intercom.commoncode.models.TdApi.CallInfo
import net.calmelor.intercom.utils.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Презентер для работы с архивом звонков
 */
class CallsArchivePresenter(val mView: CallsArchiveContract.View) : CallsArchiveContract.Presenter {

    /**
     * Both are set by start. Calling loadPage or loadNextDate before start throws, because these
     * are uninitialized.
     */
    lateinit var endDate: Calendar
    lateinit var startDate: Calendar

    override fun loadPage(page: Int) {
        mView.showLoading(true)
        val endDateString = Utils.dateToString(endDate.time, Utils.ISAPI_DATE_PATTERN)
        val startDateString = Utils.dateToString(startDate.time, Utils.ISAPI_DATE_PATTERN)
        TdApi.exec().getCallArchive(startDateString, endDateString).enqueue(object : Callback<ArrayList<CallInfo>> {
            override fun onResponse(call: Call<ArrayList<CallInfo>>, response: Response<ArrayList<CallInfo>>) {
                if (!mView.isActive()) return
                if (response.isSuccessful && response.code() == 200) {
                    // For an empty body the empty message is shown, and insertListFromApi still
                    // runs with an empty list so the sections are reset.
                    if (response.body().isNullOrEmpty()) mView.showEmptyMsg()
                    // Missing pagination headers become "0".
                    mView.insertListFromApi(response.body() ?: ArrayList(), response.headers()["X-Pagination-Current-Page"]
                            ?: "0", response.headers()["X-Pagination-Page-Count"] ?: "0")
                } else {
                    mView.showError(response.message())
                }
                mView.showLoading(false)
            }

            override fun onFailure(call: Call<ArrayList<CallInfo>>, t: Throwable) {
                if (!mView.isActive()) return
                mView.showError(t.localizedMessage ?: t.toString())
                mView.showLoading(false)
            }

        })


    }

    override fun loadNextDate(monthAgo: Int) {
        // The new window ends where the old one started. If start was two months ago,
        // loadNextDate(1) sets the end to two months ago and the start to three months ago.
        endDate = startDate.clone() as Calendar
        startDate.add(Calendar.MONTH, -monthAgo)
        loadPage()
    }

    init {
        // Registers with the view at construction, so the fragment has its presenter before it is
        // shown.
        mView.setPresenter(this)
    }

    override fun start() {
        endDate = Calendar.getInstance()
        startDate = Calendar.getInstance()
        startDate.add(Calendar.MONTH, -CallsArchiveFragment.RANGE)
        loadPage()

    }

}
