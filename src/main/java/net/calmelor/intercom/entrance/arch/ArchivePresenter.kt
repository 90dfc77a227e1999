/*
 * Fetches a 30-minute archive window for an entrance and passes the outcome to the listener. The
 * constructor registers itself with the view, and start only triggers updateUI while the view is
 * active. Each request formats the window and runs the network call on the IO dispatcher. It then
 * switches back to Main to choose onSuccess, onNotFound or onFailure.
 */
package net.calmelor.intercom.entrance.arch

import android.content.Intent

import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.calmelor.intercom.HlsRequestResultListener
import net.calmelor.intercom.MainApplication
import net.calmelor.intercom.R
import net.calmelor.intercom.api.TdApi
import net.calmelor.intercom.utils.Utils

import retrofit2.awaitResponse

class ArchivePresenter(val mView: ArchiveContract.View) : ArchiveContract.Presenter {

    init {
        mView.setPresenter(this)
    }

    override fun setActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mView.setActivityResult(requestCode, resultCode, data)
    }

    override fun start() {
        if (mView.isActive) {
            mView.updateUI()
        }
    }

    override fun loadHlsUri(entranceUid: String, startDate: Calendar, listener: HlsRequestResultListener) {
        // When inactive, no loading is shown and the listener is never called.
        if (!mView.isActive) {
            return
        }
        mView.showLoading()
        GlobalScope.launch(Dispatchers.Main) {
            val strStartDate = Utils.dateToString(startDate.time, "dd.MM.yyyy HH:mm")
            // For example, a start of 09:50 gives an end of 10:20, and the caller's Calendar now
            // reads 10:20.
            startDate.add(Calendar.MINUTE, 30)
            val strEndDate = Utils.dateToString(startDate.time, "dd.MM.yyyy HH:mm")
            val response = withContext(Dispatchers.IO) {
                try {
                    TdApi.exec().getHlsArchive(entranceUid, strStartDate, strEndDate).awaitResponse()
                } catch (e: Exception) {
                    null
                }
            }
            if (!mView.isActive) {
                // Returning here also skips hideLoading.
                return@launch
            }
            if (response != null) {

                // Only a 200 reaches the body. Another 2xx, such as 204, goes to onFailure with
                // its status message.
                if (response.isSuccessful && response.code() == 200) {
                    val archive = response.body()
                    if (archive != null) {
                        // Missing keys in the response map are passed on as null.
                        listener.onSuccess(archive["TOKEN"], archive["ARCHIVE"])
                    } else {
                        listener.onNotFound()
                    }
                } else if (response.code() == 404) {
                    listener.onNotFound()
                } else {
                    listener.onFailure(response.message())
                }
            } else {
                listener.onFailure(MainApplication.instance.applicationContext.getString(R.string.widget_error_loading))
            }
            mView.hideLoading()
        }
    }
}
