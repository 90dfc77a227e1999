/*
 * Pairs a presenter that requests the call archive with a view that shows the loading, empty and
 * error states and receives the fetched calls.
 */
package net.calmelor.intercom.callArchive

import net.calmelor.intercom.commoncode.BasePresenter
import net.calmelor.intercom.commoncode.BaseView
import net.calmelor.intercom.commoncode.models.TdApi.CallInfo

interface CallsArchiveContract {

    interface Presenter : BasePresenter {
        fun loadNextDate(monthAgo: Int)
        fun loadPage(page: Int = 1)
    }

    interface View : BaseView<Presenter> {
        fun isActive(): Boolean

        fun showLoading(isLoading: Boolean)

        fun showEmptyMsg()

        fun showError(msg: String)

        /**
         * currentPage and pageCount come as text, not numbers.
         */
        fun insertListFromApi(list: ArrayList<CallInfo>, currentPage: String, pageCount: String)
    }
}
