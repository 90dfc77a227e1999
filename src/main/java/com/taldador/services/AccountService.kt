/*
 * Hands each client that binds to this service the binder exposed by an OAuthAuthenticator built
 * around the service.
 */
package com.taldador.services

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.taldador.auth.OAuthAuthenticator

class AccountService : Service() {
    private val authenticator = OAuthAuthenticator(this)

    override fun onBind(intent: Intent?): IBinder {
        return authenticator.iBinder
    }
}
