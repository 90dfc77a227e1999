package com.taldador.api

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiGeneratorService {
    /**
     * Builds a Retrofit service at baseUrl. A given token goes with each request as a bearer
     * Authorization header.
     */
    fun <T> service(baseUrl: String, cls: Class<T>, token: String? = null): T {
        val client = OkHttpClient.Builder()
        if (!token.isNullOrEmpty()) {
            client.addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
            }
        }
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client.build())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(cls)
    }
}
