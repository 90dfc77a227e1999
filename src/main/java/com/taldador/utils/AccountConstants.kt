/*
 * Holds account type, token type and user-data key names as compile-time string constants.
 */
package com.taldador.utils

class AccountConstants {

    companion object  {
        const val ACCOUNT_TYPE = "com.calmelor.net"
        const val TOKEN_TYPE = "master_token"
        const val USER_DATA_KEY_USER_ID = "USER_ID"
    }
}
