package net.calmelor.intercom.login.buyer

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.calmelor.intercom.MainApplication
import net.calmelor.intercom.R
import net.calmelor.intercom.commoncode.analytics.AnalyticsConst
import net.calmelor.intercom.commoncode.models.TdApi.Auth
import net.calmelor.intercom.utils.Utils
import net.calmelor.intercom.utils.trackAction

import retrofit2.Response
import retrofit2.awaitResponse

/**
 * Partner sign-in by login and password. Only a 200 with a body signs in: the auth is stored, the
 * login is tracked and the main screen opens. Anything else shows an error and stores nothing.
 */
class BuyerLoginPresenter(
        private val mView: BuyerLoginContract.View,
        private val mHelper: BuyerLoginHelper
) : BuyerLoginContract.Presenter {

    /**
     * True while a sign-in request runs, so a second tap does not send another one.
     */
    private var mIsLoading = false

    init {
        mView.setPresenter(this)
    }

    override fun start() {
        mView.showProgress(mIsLoading)
    }

    override fun signIn(login: String, password: String) {
        if (mIsLoading) {
            return
        }
        if (!mHelper.isFilled(login, password)) {
            mView.showError(Utils.getString(R.string.buyer_login_empty_fields))
            return
        }
        mIsLoading = true
        mView.showProgress(true)
        // GlobalScope is not tied to the fragment, so the view is checked again after the request.
        GlobalScope.launch(Dispatchers.Main) {
            var response: Response<Auth>? = null
            var errorMsg = ""
            try {
                response = withContext(Dispatchers.IO) {
                    mHelper.authByPassword(login, password).awaitResponse()
                }
            } catch (e: IOException) {
                errorMsg = Utils.getString(R.string.error_network)
            } catch (e: Exception) {
                // For example a body the converter cannot read.
                errorMsg = Utils.getString(R.string.banner_unknown_error)
            }
            mIsLoading = false

            val auth = response?.body()
            if (response != null && response.code() == 200 && auth != null) {
                mHelper.storeAuth(auth)
                trackAction(AnalyticsConst.Event.APPLICATION, AnalyticsConst.Action.LOGIN_PARTNER)
                if (mView.isActive()) {
                    mView.showMainScreen()
                }
                return@launch
            }

            if (!mView.isActive()) {
                return@launch
            }
            mView.showProgress(false)
            if (response != null) {
                // Any other code, including another 2xx or a 200 without a body, is an error.
                errorMsg = MainApplication.instance.getString(R.string.buyer_login_error, response.code().toString())
            }
            mView.showError(errorMsg)
        }
    }
}
