/*
 * Declares the one Retrofit GET call, which fetches the current user's info.
 */
package com.taldador.api.`is`

import com.taldador.models.UserInfo

import retrofit2.Call
import retrofit2.http.GET

interface IsApService {
    @GET("/user/user")
    fun getUserInfo(): Call<UserInfo>
}
