/*
 * Serializable holder of the user id, which HawkAccountManager stores next to the account.
 */
package com.taldador.accounts

import java.io.Serializable

data class UserData(
    val userId: String
): Serializable
