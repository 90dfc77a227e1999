/*
 * Builds an IsApService client whose requests carry the given token, on a base URL read once from
 * the constants.
 */
package com.taldador.api.`is`

import com.taldador.OAuthInitializer
import com.taldador.api.ApiGeneratorService

class IsApi {
    companion object {
        private val API_URL = OAuthInitializer.constants.getIsApiUrl()
        fun exec(token: String): IsApService {
            return ApiGeneratorService.service(API_URL, IsApService::class.java, token)
        }
    }
}
