/*
 * Wraps a Linphone Call for display. from() copies the remote username, display name and user
 * agent, the UUID and X-Kamailio-Timestamp header values and the video flag, then keeps the Call.
 * number reads the kept Call on each access, mac formats the username as a colon-separated MAC,
 * and imageUri places that MAC after the configured snapshot base.
 */
package net.calmelor.voiplib.models

import java.io.Serializable
import java.util.Locale

import net.calmelor.voiplib.VoipLib

import org.linphone.core.Call

class VoipCall : Serializable {

    private var username: String? = null
    private var userAgent: String = ""

    var sipInvite: String? = null
        private set
    var address: String? = null
        private set
    private var uuid: String? = null
    var hasVideo: Boolean = false
    var hasImage: Boolean = false

    private var mSipCall: Call? = null

    fun getUUID(): String? = uuid

    /**
     * number is null only when no Call has been set. Otherwise it reflects the Call's current
     * remote address.
     */
    val number: String?
        get() = if (mSipCall != null) mSipCall!!.remoteAddress.username else null

    /**
     * Calls usernameToMac without checking the Call, so it requires username to be set.
     */
    val imageUri: String
        get() = "${VoipLib.appSettings.snapshotUrl}${usernameToMac()}/snapshot/0/data?width=480&height=300"

    /**
     * Returns an empty string when no Call is set. Otherwise it requires username to be non-null,
     * because usernameToMac uses !!.
     */
    val mac: String
        get() = if (mSipCall != null) usernameToMac() else ""

    // Formats the username as an upper-case MAC address with ':' between byte pairs
    private fun usernameToMac(): String {
        val macBuilder = StringBuilder()

        for (i in username!!.indices) {

            // A colon goes before every even index except 0. For example, a1b2c3 gives A1:B2:C3,
            // and an odd length such as abc gives AB:C.
            if (i > 0 && i % 2 == 0)
                macBuilder.append(":")

            macBuilder.append(username!!.uppercase(Locale.getDefault())[i])
        }

        return macBuilder.toString()
    }

    // other

    fun getDisplayName(): String? {
        return address
    }

    fun setSipCall(mSipCall: Call) {
        this.mSipCall = mSipCall
    }

    companion object {

        @JvmStatic
        fun from(call: Call): VoipCall {
            return VoipCall()
                    .apply {
                        username = call.remoteAddress.username
                        address = call.remoteAddress.displayName
                        userAgent = call.remoteUserAgent
                        // uuid is set only here and is readable only through getUUID.
                        uuid = call.getToHeader("UUID")
                        sipInvite = call.getToHeader("X-Kamailio-Timestamp")
                        hasVideo = call.remoteParams.videoEnabled()

                        setSipCall(call)
                    }
        }
    }
}
