/*
 * Hosts the login screen. It sets up a flat, untitled, accent-coloured action bar and passes the
 * screen name to AppAnalyticTracker. It then attaches a LoginFragment to contentFrame and binds a
 * LoginPresenter to it. The fragment is looked up before it is created, so a fragment restored by
 * the fragment manager is reused instead of being added twice.
 */
package net.calmelor.intercom.login

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.core.content.ContextCompat
import net.calmelor.intercom.MainApplication
import net.calmelor.intercom.R
import net.calmelor.intercom.commoncode.ActivityUtils
import net.calmelor.intercom.commoncode.analytics.AppAnalyticTracker
import androidx.appcompat.app.AppCompatActivity

class LoginActivity : AppCompatActivity() {

	/**
	 * Not kept in saved state; a new presenter is built on every onCreate, including after
	 * recreation.
	 */
	private lateinit var mLoginPresenter: LoginPresenter

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.login_activity)

		supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.app_accent)))
		supportActionBar?.title = ""
		supportActionBar?.elevation = 0f

		AppAnalyticTracker.instance(MainApplication.instance).setActivityName(this, "Авторизация")

		// Create fragment view
		var loginFragment: LoginFragment? = supportFragmentManager.findFragmentById(R.id.contentFrame) as LoginFragment?
		if (loginFragment == null) {
			loginFragment = LoginFragment.newInstance()
			ActivityUtils.addFragmentToActivity(supportFragmentManager,
					loginFragment, R.id.contentFrame)
		}

		// Create presenter
		mLoginPresenter = LoginPresenter(loginFragment)
	}

	override fun onSupportNavigateUp(): Boolean {
		return super.onSupportNavigateUp()
	}


}
