/*
 * Drives the call detail screen. start asks the view to render the call, and loadHlsUri fetches
 * the HLS archive for the call's entrance over the call's time span. The request runs on the IO
 * dispatcher, and its result is handled on the main thread only while the view is still attached.
 * The response body is read as a map whose TOKEN and ARCHIVE entries go to the player.
 */
package net.calmelor.intercom.callArchive.detail

import java.net.UnknownHostException
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.calmelor.intercom.R
import net.calmelor.intercom.api.TdApi
import net.calmelor.intercom.commoncode.models.TdApi.CallInfo
import net.calmelor.intercom.utils.Utils
import net.calmelor.voiplib.utils.empty
import retrofit2.Response
import retrofit2.awaitResponse

class CallDetailPresenter(val mView: CallDetailContract.View): CallDetailContract.Presenter {
    init {
        // Registering at construction is how the fragment gets its presenter.
        mView.setPresenter(this)
    }

    override fun start() {
        mView.showUi()
    }

    override fun loadHlsUri(callInfo: CallInfo) {
        GlobalScope.launch(Dispatchers.Main) {
            var response: Response<*>? = null
            var errorMsg = String.empty()
            val start = callInfo.startTime
            val end = callInfo.endTime
            // The archive request needs a range of at least one minute
            if (start.get(Calendar.MINUTE) == end.get(Calendar.MINUTE)) {
                // Example: a call from 14:07:10 to 14:07:50 gets an end of 14:08:50, so the
                // formatted range reads 14:07 to 14:08 instead of one and the same minute.
                end.add(Calendar.MINUTE, 1)
            }

            withContext(Dispatchers.IO) {
                try {
                    response = TdApi.exec().getHlsArchive(callInfo.entranceUid!!,
                        Utils.dateToString(start.time, "dd.MM.yyyy HH:mm"),
                        Utils.dateToString(end.time, "dd.MM.yyyy HH:mm")).awaitResponse()
                } catch (e: UnknownHostException) {
                    // A failed host lookup gets the network error text. Any other exception,
                    // including a null entrance uid, gets the generic text. In both cases response
                    // stays null.
                    errorMsg = Utils.getString(R.string.error_network)
                } catch (e: Exception) {
                    errorMsg = Utils.getString(R.string.banner_unknown_error)
                }
            }

            // Skips all view calls if the fragment left while the request was running.
            if (!mView.isActive()) return@launch

            // Any HTTP response opens the player, with the archive's token and address when found.
            // A 404 additionally shows the not-found message first.
            if (response != null) {
                if (response?.code() == 404) {
                    mView.showNotFoundMsg()
                }
                val archive = response?.body() as Map<*, *>?
                mView.showPlayer(archive?.get("TOKEN") as String?, archive?.get("ARCHIVE") as String?)
            } else {
                if (errorMsg.isEmpty()) {
                    mView.showError(Utils.getString(R.string.widget_error_loading))
                } else {
                    mView.showError(errorMsg)
                }
            }
        }
    }
}
