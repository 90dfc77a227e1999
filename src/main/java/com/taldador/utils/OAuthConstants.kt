/*
 * Defines two compile-time action strings, one for a success result and one for failure.
 */
package com.taldador.utils

class OAuthConstants {
    companion object {

        const val ACTION_OAUTH_SUCCESS_RESULT = "com.calmelor.oauth.action.success"
        const val ACTION_OAUTH_FAIL_RESULT = "com.calmelor.oauth.action.fail"
    }
}
