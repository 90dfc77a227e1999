/*
 * The archive screen's view and presenter pair. The fragment asks the presenter for an HLS archive
 * address for an entrance and a start time. The result comes back through
 * HlsRequestResultListener, while the view shows loading, errors and the player.
 */
package net.calmelor.intercom.entrance.arch

import android.content.Intent

import java.util.Calendar

import net.calmelor.intercom.HlsRequestResultListener
import net.calmelor.intercom.commoncode.BasePresenter
import net.calmelor.intercom.commoncode.BaseView

 interface ArchiveContract {

    interface View : BaseView<Presenter> {

        val isActive: Boolean

        fun showPlayer(token: String? = "", uri: String? = "")

        fun setActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

        fun showLoading()

        fun hideLoading()

        fun showError(message: String)

        fun updateUI()

        fun showWithTime()
        fun startHlsPlayer(token: String, archUri: String)
    }

    interface Presenter : BasePresenter {

        fun setActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

        /**
         * ArchivePresenter's version moves the passed Calendar forward by 30 minutes to get the
         * end of the window, so the caller's instance is changed.
         */
        fun loadHlsUri(entranceUid: String, startDate: Calendar, listener: HlsRequestResultListener)
    }
}
