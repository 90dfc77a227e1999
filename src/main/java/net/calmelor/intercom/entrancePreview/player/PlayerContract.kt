/*
 * Defines the view-presenter pair for the player: the presenter decides when to load and which
 * stream to play, and the view carries out loading indicators, fullscreen switching and playback.
 */
package net.calmelor.intercom.entrancePreview.player

import net.calmelor.intercom.commoncode.BasePresenter
import net.calmelor.intercom.commoncode.BaseView

interface PlayerContract {

    interface View : BaseView<Presenter> {

        fun isActive(): Boolean

        fun initPlayer()

        fun showLoading(isLoading: Boolean)

        fun showVideoLoadingError(msg: String)

        fun showFullscreen()

        fun showNoneFullscreen()

        fun playHls(token: String, uri: String)

        fun playRtsp()
        
    }

    interface Presenter : BasePresenter {

        fun initPlayer()

        /**
         * A null token selects RTSP playback; uri defaults to empty.
         */
        fun play(token: String? = null, uri: String = "")

        fun changeOrientation(state: Int)

    }
}
