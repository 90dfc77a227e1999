/*
 * Builds an IdApiService client on a base URL read once from OAuthInitializer.constants, so init
 * must run first.
 */
package com.taldador.api.id

import com.taldador.OAuthInitializer
import com.taldador.api.ApiGeneratorService

class IdApi {
    companion object {
        private val API_URL = OAuthInitializer.constants.idApiUrl
        fun exec(): IdApiService {
            return ApiGeneratorService.service(API_URL, IdApiService::class.java)
        }
    }
}
