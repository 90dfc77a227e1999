/*
 * Saves the given constants in a lateinit field, initializes Hawk storage, then registers the
 * account listener; init must run before IdApi or IsApi read constants.
 */
package com.taldador

import android.content.Context
import com.taldador.accounts.addAccountListener
import com.taldador.helpers.OAuthConstantHelper
import com.orhanobut.hawk.Hawk

class OAuthInitializer {
    companion object {
        lateinit var constants: OAuthConstantHelper

        fun init(context: Context, constants: OAuthConstantHelper) {
            OAuthInitializer.constants = constants

            Hawk.init(context).build()

            addAccountListener(context)
        }
    }
}
