package net.calmelor.intercom.login

import net.calmelor.intercom.commoncode.BasePresenter
import net.calmelor.intercom.commoncode.BaseView

/**
 * Contract between the login screen and its presenter.
 */
interface LoginContract {
    interface View : BaseView<Presenter> {
        /**
         * Starts the subscriber OAuth sign-in.
         */
        fun doOAuthorization()

        fun showError(error: String)

        /**
         * True shows the progress in place of the sign-in buttons; false brings the buttons back.
         */
        fun showProgress(show: Boolean)
    }

    interface Presenter : BasePresenter {
        /**
         * An OAuth sign-in has started.
         */
        fun startOAuth()

        /**
         * The OAuth sign-in ended without signing in.
         */
        fun stopOAuth()

        fun showError(error: String)
    }
}
