package com.taldador

import android.os.Looper
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.taldador.helpers.OAuthConstantHelper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import java.net.URLDecoder
import java.util.UUID

/** A local identity and user-info server for the tests, one per test sandbox. */
object IdentityServer {
    private val server = MockWebServer()
    val url: String

    /** Answers every grant with this status when set (e.g. 401 for a rejected refresh token). */
    var tokenStatus = 200
    var shortFio = "Ivanov I."
    val revoked = mutableListOf<String>()
    val grants = mutableListOf<JsonObject>()
    private val jtis = mutableSetOf<String>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start()
        url = server.url("").toString().trimEnd('/')
    }

    fun jwt(jti: String = UUID.randomUUID().toString()): String {
        jtis += jti
        fun part(json: String) = Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        return part("{\"alg\":\"none\"}") + "." + part("{\"jti\":\"$jti\",\"sub\":\"42\"}") + ".sig"
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val body = request.body.readUtf8()
        return when (request.path!!.substringBefore('?')) {
            "/token" -> {
                val grant = if (body.startsWith("{")) Gson().fromJson(body, JsonObject::class.java) else JsonObject().apply {
                    body.split('&').map { it.split('=') }.forEach { addProperty(it[0], URLDecoder.decode(it[1], "UTF-8")) }
                }
                grants += grant
                if (tokenStatus != 200) return MockResponse().setResponseCode(tokenStatus)
                MockResponse().setBody(
                    "{\"access_token\":\"${jwt()}\",\"refresh_token\":\"r-${UUID.randomUUID()}\",\"expires_in\":3600,\"token_type\":\"Bearer\"}"
                )
            }
            "/revoke" -> {
                val jti = Gson().fromJson(body, JsonObject::class.java)["token"].asString
                revoked += jti
                MockResponse().setBody("{\"result\":${jtis.remove(jti)}}")
            }
            "/user/user" -> {
                val jti = request.getHeader("Authorization")?.removePrefix("Bearer ")
                if (jti in jtis) MockResponse().setBody("{\"shortFio\":\"$shortFio\",\"USER_ID\":\"42\"}")
                else MockResponse().setResponseCode(401)
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    fun reset() {
        tokenStatus = 200
        shortFio = "Ivanov I."
        revoked.clear()
        grants.clear()
    }

    /** Runs the main looper until the condition holds or ten seconds pass. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The OAuth settings of the tests: every endpoint at IdentityServer. */
class TestConstants : OAuthConstantHelper {
    override val tokenEndpoint get() = IdentityServer.url + "/token"
    override val authorizationEndpoint get() = IdentityServer.url + "/authorize"
    override val redirectUri get() = "net.calmelor.intercom://app/oauth2redirect"
    override val responseType get() = "code"
    override val scope get() = "basic"
    override val clientId get() = "client"
    override val clientSecret get() = "secret"
    override fun getIsApiUrl() = IdentityServer.url
    override val idApiUrl get() = IdentityServer.url
    override fun needAccountUsage() = true
}
