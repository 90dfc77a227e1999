/*
 * Pairs the call detail view with a presenter that fetches the call's archive stream. The view
 * shows the call, the player, errors and a not-found notice, and reports whether it is still
 * attached.
 */
package net.calmelor.intercom.callArchive.detail

import net.calmelor.intercom.commoncode.BasePresenter
import net.calmelor.intercom.commoncode.BaseView
import net.calmelor.intercom.commoncode.models.TdApi.CallInfo

interface CallDetailContract {
    interface View : BaseView<Presenter> {
        fun showUi()
        fun showPlayer(token: String?, uri: String?)
        fun showError(msg: String)
        fun isActive(): Boolean
        fun showNotFoundMsg()
    }

    interface Presenter : BasePresenter {
        fun loadHlsUri(callInfo: CallInfo)
    }
}
