/*
 * Stands in for an OAuth identity server in tests. reset points TestServer's token, revoke and
 * user-info routes at this object. token records each grant and answers with an unsigned JWT whose
 * jti jwt remembers. revoke forgets a jti and reports whether it was known. userInfo answers only
 * for a remembered jti. A test changes the public fields after reset and before the app calls, and
 * reads grants and revoked afterwards. reset does not clear the remembered jtis.
 */
package com.taldador

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonObject
import net.calmelor.intercom.TestServer
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.net.URLDecoder
import java.util.UUID

/** The identity server and its user-info service, as TestServer answers them. */
object IdentityServer {
    /** Answers every grant with this status when set (e.g. 401 for a rejected refresh token). */
    var tokenStatus = 200
    /**
     * The shortFio that userInfo returns.
     */
    var shortFio = "Ivanov I."
    /** Whether a granted token comes with a refresh token. */
    var refreshToken = true
    /**
     * Each jti that a revoke request sent, in order, known or not.
     */
    val revoked = mutableListOf<String>()
    /**
     * Each token request's parameters, kept whether the answer succeeds or fails.
     */
    val grants = mutableListOf<JsonObject>()
    private val jtis = mutableSetOf<String>()

    /** Clears what the last test left and answers on TestServer again. */
    fun reset() {
        tokenStatus = 200
        shortFio = "Ivanov I."
        refreshToken = true
        revoked.clear()
        grants.clear()
        TestServer.handlers["POST /token"] = ::token
        TestServer.handlers["POST /revoke"] = ::revoke
        TestServer.handlers["GET /user/user"] = ::userInfo
    }

    /**
     * The jti is remembered before the token is built, so userInfo and revoke accept it. The
     * subject is always 42.
     */
    fun jwt(jti: String = UUID.randomUUID().toString()): String {
        jtis += jti
        // JWT parts are Base64url text without padding or line breaks. The signature part is the
        // fixed text "sig".
        fun part(json: String) = Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        return part("{\"alg\":\"none\"}") + "." + part("{\"jti\":\"$jti\",\"sub\":\"42\"}") + ".sig"
    }

    private fun token(request: RecordedRequest): MockResponse {
        val body = request.body.readUtf8()
        // A body that starts with "{" is read as JSON, otherwise as form pairs. For example,
        // "grant_type=refresh_token&refresh_token=refresh-1" gives those two properties, with each
        // value URL-decoded.
        val grant = if (body.startsWith("{")) Gson().fromJson(body, JsonObject::class.java) else JsonObject().apply {
            body.split('&').map { it.split('=') }.forEach { addProperty(it[0], URLDecoder.decode(it[1], "UTF-8")) }
        }
        grants += grant
        // The grant is already recorded here, so a rejected refresh still shows in grants.
        if (tokenStatus != 200) return MockResponse().setResponseCode(tokenStatus)
        return MockResponse().setBody(
            "{\"access_token\":\"${jwt()}\"," + (if (refreshToken) "\"refresh_token\":\"r-${UUID.randomUUID()}\"," else "") +
                "\"expires_in\":3600,\"token_type\":\"Bearer\"}"
        )
    }

    private fun revoke(request: RecordedRequest): MockResponse {
        val jti = Gson().fromJson(request.body.readUtf8(), JsonObject::class.java)["token"].asString
        revoked += jti
        // remove returns true only the first time a known jti is revoked, so a repeat or unknown
        // jti gives {"result":false}.
        return MockResponse().setBody("{\"result\":${jtis.remove(jti)}}")
    }

    private fun userInfo(request: RecordedRequest): MockResponse {
        // The bearer value itself must be a remembered jti. A missing header gives null, which is
        // never in the set, so the answer is 401.
        val jti = request.getHeader("Authorization")?.removePrefix("Bearer ")
        return if (jti in jtis) MockResponse().setBody("{\"shortFio\":\"$shortFio\",\"USER_ID\":\"42\"}")
        else MockResponse().setResponseCode(401)
    }
}
