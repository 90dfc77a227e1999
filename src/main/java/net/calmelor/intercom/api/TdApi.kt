/*
 * Builds a new TdApiInterface service on every exec call, passing the stored auth token, or an
 * empty string when none is stored.
 */
package net.calmelor.intercom.api

import net.calmelor.intercom.MainApplication
import net.calmelor.intercom.commoncode.ServiceGenerator
import net.calmelor.intercom.commoncode.api.TdApiInterface

object TdApi {

    @JvmStatic
    fun exec(): TdApiInterface{
        val token = MainApplication.instance.authUser.getAuth()?.TOKEN?:""

        return ServiceGenerator.createTdApiService(TdApiInterface::class.java, token)
    }
}
