/*
 * Declares the HTTP endpoints as a Retrofit interface: Retrofit builds an implementation whose
 * methods return Call objects, and nothing is sent until the caller executes or enqueues one. Two
 * sign-in methods return Auth, while the token check, refresh and revoke methods take no
 * arguments, so no token travels through these signatures. The other methods fetch entrances,
 * archives, call logs and SIP accounts or trigger opening.
 */
package net.calmelor.intercom.commoncode.api

import net.calmelor.intercom.commoncode.models.TdApi.Auth
import net.calmelor.intercom.commoncode.models.TdApi.CallInfo
import net.calmelor.intercom.commoncode.models.TdApi.Entrances
import net.calmelor.intercom.commoncode.models.TdApi.LegacySipAccount

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface TdApiInterface {

    /**
     * Sent as a form-encoded body with the upper-case keys BUYER_ID, LOGIN and PASS, while
     * authByOAuth below uses the keys jwt and buyerId.
     */
    @POST("auth")
    @FormUrlEncoded
    fun authByPassword(
        @Field("BUYER_ID") buyerId: Number,
        @Field("LOGIN") login: String,
        @Field("PASS") password: String
    ): Call<Auth>

    @POST("get-cloud-access")
    @FormUrlEncoded
    fun authByOAuth(
        @Field("jwt") jwt: String,
        @Field("buyerId") buyerId: Int
    ): Call<Auth>

    /**
     * checkToken, refreshToken and revokeToken share the auth path and differ only by HTTP verb.
     */
    @GET("auth")
    fun checkToken(): Call<ResponseBody>

    @PUT("auth")
    fun refreshToken(): Call<Auth>

    @DELETE("auth")
    fun revokeToken(): Call<ResponseBody>

    /**
     * Both values fill path segments, so a relay number of 2 produces open/{mac}/2.
     */
    @POST("open/{MAC}/{RELAY_NUM}")
    fun openDeviceRelay(
        @Path("MAC") mac: String,
        @Path("RELAY_NUM") relayNum: Number
    ): Call<ResponseBody>

    @POST("open/{ENTRANCE_UID}")
    fun openEntrance(
        @Path("ENTRANCE_UID") euid: String
    ): Call<ResponseBody>

    @GET("entrances/{ENTRANCE_UID}/rtsp")
    fun getRtspList(
        @Path("ENTRANCE_UID") euid: String
    ): Call<List<String>>

    /**
     * Kotlin callers that omit perPage send per-page=100.
     */
    @GET("call-log")
    fun getCallArchive(
        @Query("START_TIME") startTime: String,
        @Query("END_TIME") endTime: String,
        @Query("per-page") perPage: Int = 100
    ): Call<ArrayList<CallInfo>>

    @GET("entrances/{EUID}/archive")
    fun getHlsArchive(
        @Path("EUID") entranceUid: String,
        @Query("START_TIME") startTime: String
    ): Call<Map<String, String>>

    /**
     * Overload of the call above that also sends STOP_TIME to bound the range.
     */
    @GET("entrances/{EUID}/archive")
    fun getHlsArchive(
        @Path("EUID") entranceUid: String,
        @Query("START_TIME") startTime: String,
        @Query("STOP_TIME") endTime: String
    ): Call<Map<String, String>>

    @GET("sip-account")
    fun getSipAccount(): Call<List<LegacySipAccount>>

    @GET("device/{MAC}/permission")
    fun getEntranceByMac(
        @Path("MAC") mac: String
    ): Call<Entrances>

    @GET("should-show-banner")
    fun isAbonent(): Call<Map<String, Boolean>>

    @GET("entrances/{ENTRANCE_UID}")
    fun getEntrance(
        @Path("ENTRANCE_UID") euid: String
    ): Call<Entrances>

    @GET("entrances")
    fun getEntrancesList(): Call<List<Entrances>>

    @PUT("user-device")
    fun addUserDevices(@Body device: HashMap<String, Any?>): Call<String>

}
