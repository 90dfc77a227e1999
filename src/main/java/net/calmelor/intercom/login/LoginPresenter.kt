package net.calmelor.intercom.login

/**
 * Presenter of the login screen. The sign-in itself runs in the view (LoginFragment); the
 * presenter switches the view between its buttons and its progress.
 */
class LoginPresenter(private val mView: LoginContract.View) : LoginContract.Presenter {

    init {
        mView.setPresenter(this)
    }

    override fun start() {
        // Nothing to load: the screen shows its buttons until a sign-in starts.
    }

    override fun startOAuth() {
        mView.showProgress(true)
    }

    override fun stopOAuth() {
        mView.showProgress(false)
    }

    /**
     * An error ends the sign-in attempt, so the buttons come back with the message and the user
     * can try again.
     */
    override fun showError(error: String) {
        mView.showProgress(false)
        mView.showError(error)
    }
}
