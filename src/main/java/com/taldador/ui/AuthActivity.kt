package com.taldador.ui

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.taldador.R
import com.taldador.auth.AuthStateManager
import com.taldador.utils.Router

class AuthActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        val router = Router(this)
        // Only this package name is offered a choice of sign-in method first. Every other package
        // goes straight to the web sign-in.
        if (application.packageName == "net.calmelor.tv") {
            router.startFragment(R.id.fragmentContainer, SelectTypeAuthFragment(), SelectTypeAuthFragment.TAG)
        } else {
            router.startFragment(R.id.fragmentContainer, OAuthFragment(), OAuthFragment.TAG)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Backing out without an authorized stored state reports failure by broadcast. The web
        // sign-in reports its own end when the screen closes, so only the choice screen is left here.
        if (supportFragmentManager.findFragmentByTag(OAuthFragment.TAG) == null &&
            !AuthStateManager.getInstance(this).current.isAuthorized()) {
            val intent = Intent()
            intent.action = "com.calmelor.oauth.action.fail"
            sendBroadcast(intent)
        }
    }
}
