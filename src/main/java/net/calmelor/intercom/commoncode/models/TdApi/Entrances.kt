/*
 * Holds one entrance as read from JSON by Gson, with its access blocks, stream URLs and archive
 * flag. The lateinit fields are filled by Gson through reflection, so reading one that was missing
 * from the JSON throws. serialize and deserialize convert with a default Gson instance.
 */
package net.calmelor.intercom.commoncode.models.TdApi

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.sql.Date
import java.util.Calendar

class Entrances : Serializable {

    @SerializedName("ENTRANCE_UID")
    @Expose
    lateinit var ENTRANCE_UID: String

    @SerializedName("TITLE")
    @Expose
    lateinit var TITLE: String

    @SerializedName("ADDRESS")
    @Expose
    var ADDRESS: String? = null

    @SerializedName("ARCHIVE")
    @Expose
    var ARCHIVE: AccessInfo? = null

    @SerializedName("CALL")
    @Expose
    lateinit var CALL: AccessInfo

    @SerializedName("VIDEO")
    @Expose
    lateinit var VIDEO: AccessInfo

    @SerializedName("OPEN_BUTTON")
    @Expose
    lateinit var OPEN_BUTTON: AccessInfo

    @SerializedName("RTSP")
    @Expose
    var RTSP_LIST: Array<String>? = null

    @SerializedName("SNAPSHOT_URLS")
    @Expose
    var SNAPSHOT_URLS: List<String>? = null

    @SerializedName("ARCHIVE_ACCESS")
    @Expose
    var ARCHIVE_ACCESS: Boolean = false

    var id = 0

    var expiredDate: Date

    /**
     * Each new object gets an expiry one hour after its construction time.
     */
    init {
        val expired = Calendar.getInstance()
        expired.add(Calendar.HOUR, 1)

        expiredDate = Date(expired.timeInMillis)
    }

    fun serialize(): String{
        return Gson().toJson(this)
    }

    companion object {

        @JvmStatic
        fun deserialize(json: String): Entrances{
            // The no-argument constructor lets Gson run the init block first; values present in
            // the JSON then overwrite the fields.
            return Gson().fromJson(json, Entrances::class.java)
        }
    }
}
