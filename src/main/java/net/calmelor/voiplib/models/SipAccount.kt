/*
 * Holds SIP credentials with domain and port, and builds the sip: URI and host:port strings from
 * them. It converts to and from JSON with Gson, using upper-case keys such as LOGIN.
 */
package net.calmelor.voiplib.models

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class SipAccount(
        @Expose @SerializedName("LOGIN") var login: String,
        @Expose @SerializedName("PASSWORD") var password: String,
        @Expose @SerializedName("DOMAIN") var domain: String,
        @Expose @SerializedName("PORT") var port: String
) : Serializable {

    /**
     * For login user and domain host this gives sip:user@host. Both getters recompute on each
     * read, so they follow changes to the var fields.
     */
    val uri: String
        get() = "sip:$login@$domain"

    val domainWithPort: String
        get() = "$domain:$port"

    fun serialize(): String {
        return Gson().toJson(this)
    }

    companion object {

        @JvmStatic
        fun deserialize(json: String?): SipAccount? {
            // Null or empty input returns null without calling Gson.
            return if (json.isNullOrEmpty()) null else Gson().fromJson(json, SipAccount::class.java)
        }
    }

}
