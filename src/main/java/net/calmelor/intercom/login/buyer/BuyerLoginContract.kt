package net.calmelor.intercom.login.buyer

import net.calmelor.intercom.commoncode.BasePresenter
import net.calmelor.intercom.commoncode.BaseView

/**
 * Contract between the partner (buyer) sign-in screen and its presenter.
 */
interface BuyerLoginContract {
    interface View : BaseView<Presenter> {
        /**
         * Lets the presenter drop results that arrive after the fragment is detached.
         */
        fun isActive(): Boolean

        /**
         * True shows the progress and locks the form while the sign-in request runs.
         */
        fun showProgress(show: Boolean)

        fun showError(error: String)

        /**
         * Opens the main screen after a successful sign-in and closes the sign-in screens.
         */
        fun showMainScreen()
    }

    interface Presenter : BasePresenter {
        /**
         * Signs in with the login and password the user typed.
         */
        fun signIn(login: String, password: String)
    }
}
