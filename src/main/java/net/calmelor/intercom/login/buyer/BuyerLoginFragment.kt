package net.calmelor.intercom.login.buyer

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.Fragment

import net.calmelor.intercom.MainApplication
import net.calmelor.intercom.R
import net.calmelor.intercom.main.MainActivity

/**
 * Partner (buyer) sign-in form: login, password and a sign-in button, with a progress shown while
 * the request runs.
 */
class BuyerLoginFragment : Fragment(), BuyerLoginContract.View {

    companion object {

        @JvmStatic
        fun newInstance() = BuyerLoginFragment()

    }

    private var mPresenter: BuyerLoginContract.Presenter? = null

    private var mLoginInput: EditText? = null
    private var mPasswordInput: EditText? = null
    private var mSignInButton: Button? = null
    private var mProgressBar: ProgressBar? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.buyer_login_fragment, container, false)
        mLoginInput = view.findViewById(R.id.buyer_login_input)
        mPasswordInput = view.findViewById(R.id.buyer_password_input)
        mSignInButton = view.findViewById(R.id.buyer_sign_in_button)
        mProgressBar = view.findViewById(R.id.buyer_login_progress)

        mSignInButton?.setOnClickListener { signIn() }
        // "Done" on the keyboard in the password field signs in like the button.
        mPasswordInput?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                signIn()
                true
            } else {
                false
            }
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        mPresenter?.start()
    }

    private fun signIn() {
        mPresenter?.signIn(mLoginInput?.text?.toString() ?: "", mPasswordInput?.text?.toString() ?: "")
    }

    override fun setPresenter(presenter: BuyerLoginContract.Presenter) {
        mPresenter = presenter
    }

    override fun isActive(): Boolean {
        return isAdded
    }

    override fun showProgress(show: Boolean) {
        if (!isAdded) {
            return
        }
        mProgressBar?.visibility = if (show) View.VISIBLE else View.GONE
        mSignInButton?.visibility = if (show) View.INVISIBLE else View.VISIBLE
        mLoginInput?.isEnabled = !show
        mPasswordInput?.isEnabled = !show
    }

    override fun showError(error: String) {
        // Callbacks can arrive after detach, when there is no activity to show the toast in.
        if (!isAdded) {
            return
        }
        Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
    }

    override fun showMainScreen() {
        if (!isAdded) {
            return
        }
        // The login screens are cleared from the task, so Back from the main screen leaves the app
        // instead of returning to them.
        val intent = Intent(MainApplication.instance, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val activity = requireActivity()
        activity.startActivity(intent)
        activity.finish()
    }
}
