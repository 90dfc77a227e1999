/*
 * Pairs the entrance preview view, which reports activity and playing state and shows status,
 * player or error, with the presenter that loads RTSP addresses.
 */
package net.calmelor.intercom.entrancePreview

import net.calmelor.intercom.commoncode.BasePresenter
import net.calmelor.intercom.commoncode.BaseView

interface MainEntranceContract {
    interface View : BaseView<Presenter> {
        fun isActive(): Boolean

        fun showStatus()

        fun startView()

        fun showPlayer(uri: String)

        fun showError()

        fun hasPlayingState(): Boolean

    }

    interface Presenter : BasePresenter {

        fun loadRtspUri(entranceUid: String)
        fun checkBlock()
    }


}
