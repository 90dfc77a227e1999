/*
 * Login screen that offers sign-in buttons, runs the OAuth flow through the OAuthManager,
 * exchanges the resulting JWT with the backend and opens MainActivity once the returned Auth is
 * stored. On Google TV the buyer button is hidden and a button leading to TvNoIntercomActivity
 * appears; elsewhere the subscriber button is hidden. Both the OAuth callback and IP sign-in end
 * in the runnable built by iniSuccessRunnable, so every successful login stores credentials and
 * navigates the same way. The presenter must be set through setPresenter before onResume runs.
 */
package net.calmelor.intercom.login

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.material.button.MaterialButton
import com.taldador.auth.OAuthCallback
import com.taldador.auth.OAuthManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.calmelor.intercom.MainApplication
import net.calmelor.intercom.R
import net.calmelor.intercom.api.TdApi
import net.calmelor.intercom.commoncode.analytics.AppAnalyticTracker
import net.calmelor.intercom.commoncode.models.TdApi.Auth
import net.calmelor.intercom.login.buyer.BuyerLoginActivity
import net.calmelor.intercom.login.tv.TvNoIntercomActivity
import net.calmelor.intercom.main.MainActivity
import net.calmelor.intercom.utils.Utils
import net.calmelor.intercom.utils.trackAction

import retrofit2.awaitResponse

class LoginFragment : Fragment(), View.OnClickListener, LoginContract.View {

    private val TAG = LoginFragment::class.java.simpleName

    companion object {

        fun newInstance() = LoginFragment()

    }

    private var mButtonAbonent: Button? = null
    private var mButtonBuyer: MaterialButton? = null
    private var mProgressBar: ProgressBar? = null
    private var buttonsContainer: LinearLayout? = null
    /**
     * Read in onResume and the callbacks, so accessing it before setPresenter throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mPresenter: LoginContract.Presenter

    /**
     * Sent as the second argument of every authByOAuth exchange in iniSuccessRunnable.
     */
    val BUYER_ID = 1

    var authManager: OAuthManager = MainApplication.instance.authManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.login_fragment, container, false)
        mButtonAbonent = view.findViewById(R.id.button_abonent_sign_in)
        mButtonBuyer = view.findViewById(R.id.button_buyer_sign_in)
        mProgressBar = view.findViewById(R.id.login_progress)
        buttonsContainer = view.findViewById(R.id.buttonsContainer)
        mButtonAbonent?.setOnClickListener(this)
        mButtonBuyer?.setOnClickListener(this)
        // Each platform hides one of the two sign-in buttons; only TV also gets the no-intercom
        // button.
        if (Utils.isGoogleTV()) initGoogleTvViews(view) else {
            mButtonAbonent?.visibility = View.GONE
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With the default empty failAction, a failed IP sign-in simply leaves the user on this
        // screen.
        if (Utils.isGoogleTV() && Utils.isNeededAuthByIp) authByIp()
    }

    override fun setPresenter(presenter: LoginContract.Presenter) {
        mPresenter = presenter
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.button_abonent_sign_in -> {
                doOAuthorization()
            }
            R.id.button_buyer_sign_in -> {
                startActivity(Intent(activity, BuyerLoginActivity::class.java))
            }
        }
    }


    override fun onResume() {
        super.onResume()
        mPresenter.start()
    }

    private fun initGoogleTvViews(view: View) {
        mButtonBuyer?.visibility = View.GONE
        val button = view.findViewById<MaterialButton>(R.id.intercomLackView)
        button.visibility = View.VISIBLE
        button.setOnClickListener { showNoIntercomScreen() }
    }

    private fun showNoIntercomScreen() {
        requireActivity().startActivity(Intent(requireContext(), TvNoIntercomActivity::class.java))
    }

    /**
     * The getter builds a new callback object on each access.
     */
    private val oAuthCallback: OAuthCallback get() = object : OAuthCallback {
        override fun onFail() {
            mPresenter.stopOAuth()
        }

        override fun onSuccess() {
            iniSuccessRunnable().run()

        }
    }

    fun iniSuccessRunnable(): Runnable = Runnable {
        // Throws NullPointerException if the manager reports success without holding a JWT.
        val jwt = authManager.jwt!!

        // Runs on the main thread so navigation and error display touch the UI safely, while the
        // network call itself moves to IO. The coroutine is not bound to the fragment's lifecycle,
        // which is why onStartMainScreen and showError check isAdded.
        GlobalScope.launch(Dispatchers.Main) {
            val authByOAuthRes = try {
                withContext(Dispatchers.IO) {
                    TdApi.exec().authByOAuth(jwt, BUYER_ID).awaitResponse()
                }
            } catch (e: Exception) {
                mPresenter.showError("oAuth error ${e.message}")
                authManager.revokeToken()
                return@launch
            }
            // Only HTTP 200 with a body counts as success; a 401, or a 200 with an empty body,
            // lands in the else branch, e.g. "oAuth error 401".
            if (authByOAuthRes.code() == 200 && authByOAuthRes.body() != null) {
                val auth: Auth = authByOAuthRes.body()!!
                MainApplication.instance.authUser.storeAuth(auth)
                trackAction("application", "login by user")
                onStartMainScreen()
            } else {
                mPresenter.showError("oAuth error " + authByOAuthRes.code())
                authManager.revokeToken()
            }
        }
    }

    override fun doOAuthorization() {
        mPresenter.startOAuth()
        try {
            // On TV with the flag set, IP sign-in is tried first and the interactive OAuth flow
            // starts only through its fail action.
            if (Utils.isGoogleTV() && Utils.isNeededAuthByIp)
                authByIp {
                    authManager.authOnNewAccount(oAuthCallback)
                }
            else {
                authManager.authOnNewAccount(oAuthCallback)
                // Setting the flag makes the next TV attempt, here or in onViewCreated, try IP
                // sign-in first.
                Utils.isNeededAuthByIp = true
            }
        } catch (e: Exception) {
            // Catches only exceptions thrown while starting the flows; the reported cause may be
            // null.
            mPresenter.showError("oAuth error ${e.cause}")
            authManager.revokeToken()
        }
    }

    fun authByIp(failAction: () -> Unit = {}) {
        AppAnalyticTracker.instance(requireContext()).trackAction("tv", "tv auth")
        // Success reuses the same runnable as the OAuth path, so IP sign-in stores auth and
        // navigates identically.
        authManager.authByIp(iniSuccessRunnable(), Runnable { failAction() })
    }

    override fun showError(error: String) {
        // Without this guard getString would throw IllegalStateException once the fragment is
        // detached.
        if (!isAdded) {
            return
        }
        val text = String.format(getString(R.string.login_oauth_error), error)
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
    }

    override fun showProgress(show: Boolean) {
        if (!isAdded) {
            return
        }
        if (show) {
            mProgressBar?.visibility = View.VISIBLE
            buttonsContainer?.visibility = View.GONE
        } else {
            // INVISIBLE keeps the bar's layout space, unlike GONE.
            mProgressBar?.visibility = View.INVISIBLE
            buttonsContainer?.visibility = View.VISIBLE

        }
    }

    internal fun onStartMainScreen() {
        if (!isAdded) {
            return
        }
        val intent = Intent(MainApplication.instance, MainActivity::class.java)
        val activity = requireActivity()
        activity.startActivity(intent)
        // Finishing the host activity keeps Back from returning to the login screen.
        activity.finish()
    }

}
