/*
 * Drives a PlayerContract.View, and calls it only while isActive() is true. initPlayer shows
 * loading before initializing the player, play hides loading and then picks HLS or RTSP, and
 * orientation changes switch fullscreen on or off.
 */
package net.calmelor.intercom.entrancePreview.player

import android.content.res.Configuration

class PlayerPresenter(playerView: PlayerContract.View) : PlayerContract.Presenter {

    private var mView: PlayerContract.View = playerView

    override fun initPlayer() {
        if (!mView.isActive()) return

        mView.showLoading(true)
        mView.initPlayer()
    }

    override fun play(token: String?, uri: String) {
        if (mView.isActive()) {
            mView.showLoading(false)
            // A non-null token plays HLS with that token and uri. A null token falls back to RTSP,
            // and uri is ignored.
            token?.let {
                mView.playHls(it, uri)
            } ?: mView.playRtsp()
        }
    }

    override fun changeOrientation(state: Int) {
        if (!mView.isActive()) return

        // Orientations other than portrait or landscape, such as undefined, change nothing.
        when (state) {
            Configuration.ORIENTATION_PORTRAIT -> {
                mView.showNoneFullscreen()
            }
            Configuration.ORIENTATION_LANDSCAPE -> {
                mView.showFullscreen()
            }
        }
    }

    override fun start() {
        // do nothing
    }


}
