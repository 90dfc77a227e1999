/*
 * Declares the Retrofit calls to the id server: two token requests that share one endpoint, and a
 * revoke request.
 */
package com.taldador.api.id

import com.taldador.models.AuthRefreshData
import com.taldador.models.IpAuthData
import com.taldador.models.OAuthResponse
import com.taldador.models.RevokeTokenData
import com.taldador.models.RevokeTokenResult

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface IdApiService {
    @POST("/token")
    fun getToken(@Body ipAuthRequest: IpAuthData): Call<OAuthResponse>

    /**
     * Same path as getToken; only the request body differs, carrying refresh data instead of ip
     * auth data.
     */
    @POST("/token")
    fun updateToken(@Body authRequest: AuthRefreshData): Call<OAuthResponse>

    @POST("/revoke")
    fun revokeToken(@Body revokeTokenData: RevokeTokenData): Call<RevokeTokenResult>
}
