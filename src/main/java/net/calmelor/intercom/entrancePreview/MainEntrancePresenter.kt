/*
 * Fetches an RTSP address for an entrance and tells the view to play it, refreshing it on a timer.
 * Constructing the presenter registers it with the view through setPresenter, and start then
 * starts the view. startRtspTimer runs loadRtspUri at once and then every TIME_OUT on the Timer's
 * own thread. loadRtspUri skips work while the view is inactive or already playing. Each request
 * runs on the IO dispatcher, and its result is handled on the main thread.
 */
package net.calmelor.intercom.entrancePreview

import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.calmelor.intercom.api.TdApi

import retrofit2.Response
import retrofit2.awaitResponse

class MainEntrancePresenter(mainEntranceView: MainEntranceView) : MainEntranceContract.Presenter {

    internal var mView: MainEntranceContract.View = mainEntranceView

    /**
     * Four minutes, 240000 ms, between reconnection attempts.
     */
    val TIME_OUT: Long = 4 * 60 * 1000

    // Declared before init, which starts the view and with it this timer.
    private var timer: Timer = Timer()

    init {
        mView.setPresenter(this)
    }

    override fun start() {
        if (!mView.isActive())
            return

        mView.startView()
    }

    /**
     * подключение к rtsp + таймер обновлени подключения
     * */
    fun startRtspTimer(entranceUid: String) {
        if (!mView.isActive())
            return

        // A delay of 0 runs the first load immediately; once stopRtspTimer has cancelled the
        // Timer, scheduling on it throws IllegalStateException.
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                if (!mView.isActive())
                    return
                loadRtspUri(entranceUid)
            }
        }, 0, TIME_OUT)
    }

    /** Ends the timer and its tasks; the view calls it when it is destroyed. */
    fun stopRtspTimer() {
        timer.cancel()
    }

    override fun loadRtspUri(entranceUid: String) {
        if (!mView.isActive())
            return

        if (mView.hasPlayingState())
            return

        // Launched in GlobalScope, so the coroutine is not tied to the view's lifetime; the
        // isActive checks after the request cover a view that has gone in the meantime.
        GlobalScope.launch(Dispatchers.Main) {
            // Stays empty when the response fails, has a null or empty body, or the call throws,
            // and showPlayer still receives it.
            var uri = ""
            try {
                val response: Response<List<String>> = withContext(Dispatchers.IO) {
                    TdApi.exec().getRtspList(entranceUid).awaitResponse()
                }
                if (!mView.isActive())
                    return@launch

                // Only an HTTP 200 counts as success; only the first address in the body is used.
                if (!response.isSuccessful || response.code() != 200) {
                    mView.showError()
                } else {
                    val list = response.body()
                    if (list != null && list.isNotEmpty()) uri = list.get(0)
                }

            } catch (e: Throwable) {
                if (!mView.isActive())
                    return@launch
                mView.showError()
            }
            mView.showPlayer(uri)
        }
    }

    override fun checkBlock() {
        if (!mView.isActive())
            return
        mView.showStatus()
    }
}
