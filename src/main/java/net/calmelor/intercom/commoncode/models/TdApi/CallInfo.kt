package net.calmelor.intercom.commoncode.models.TdApi

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

class CallInfo() : Parcelable {

    @SerializedName("ENTRANCES")
    var ENTRANCES: ArrayList<Map<String, Any?>> = ArrayList()

    @SerializedName("START")
    var START: String? = null

    @SerializedName("END")
    var END: String? = null

    @SerializedName("OPEN_TYPE")
    var OPEN_TYPE: String? = null

    @SerializedName("IMG")
    var IMG: String? = null

    @SerializedName("CALL_TYPE")
    var CALL_TYPE: String? = null

    var entranceUid: String? = null

    var title: String? = null

    var address: String? = null

    companion object CREATOR : Parcelable.Creator<CallInfo> {
        override fun createFromParcel(parcel: Parcel): CallInfo {
            return CallInfo(parcel)
        }

        override fun newArray(size: Int): Array<CallInfo?> {
            return arrayOfNulls(size)
        }

        const val TYPE_NO_ANSWER = "NO_ANSWER"
    }

    fun initFields() {
        // Gson may leave the list null despite the declared type
        if (ENTRANCES.isNullOrEmpty()) {
            return
        }

        // Only the first entrance is used. Later entries are ignored.
        val entrance = ENTRANCES[0]

        // Each cast throws if the key is missing or its value is not a string.
        entranceUid = entrance["entranceUid"] as String
        title = entrance["title"] as String
        address = entrance["address"] as String
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. ENTRANCES is not
     * parceled, so call initFields before parceling.
     */
    constructor(parcel: Parcel) : this() {
        START = parcel.readString()
        END = parcel.readString()
        OPEN_TYPE = parcel.readString()
        IMG = parcel.readString()
        CALL_TYPE = parcel.readString()
        entranceUid = parcel.readString()
        title = parcel.readString()
        address = parcel.readString()
    }

    /**
     * A new Calendar is parsed and shifted on every access.
     */
    val startTime: Calendar
        get() = dateToLocaleTimeZone(stringToDate(START))

    val endTime: Calendar
        get() = dateToLocaleTimeZone(stringToDate(END))

    /**
     * Задаем текущий часовой пояс
     *
     * @param date дата
     * @return Дату
     */
    private fun dateToLocaleTimeZone(date: Calendar): Calendar {
        // SimpleDateFormat formats in the device default zone, so "Z" gives the local offset at
        // the call's date, for example "+0530". Characters 1..3 give 5 hours and characters 3..5
        // give 30 minutes.
        val sdf = SimpleDateFormat("Z")
        val localUTCOffset = sdf.format(date.time)
        val hoursOffset = localUTCOffset.substring(1, 3).toInt()
        val minutesOffset = localUTCOffset.substring(3, 5).toInt()
        // With "+0300", a parsed 12:00:00 becomes 15:00:00. With "-0330", it becomes 08:30:00.
        if (localUTCOffset[0] == '+') { //for positive time zones
            date.add(Calendar.HOUR_OF_DAY, hoursOffset)
            date.add(Calendar.MINUTE, minutesOffset)
        }
        else { // for negative time zones
            date.add(Calendar.HOUR_OF_DAY, -hoursOffset)
            date.add(Calendar.MINUTE, -minutesOffset)
        }
        return date
    }

    private fun stringToDate(stringTime: String?): Calendar {
        // The string is parsed as wall time in the device default zone before the offset shift.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val date: Calendar
        try {
            date = Calendar.getInstance()
            // A missing (null) string yields the current time, as a malformed one does below.
            date.time = format.parse(stringTime ?: return Calendar.getInstance())
        } catch (ex: ParseException) { //something is wrong with string
            // A malformed string yields the current time instead of an error.
            return Calendar.getInstance()
        }

        return date
    }

    override fun writeToParcel(parcel: Parcel, flags: Int)
    {
        parcel.writeString(START)
        parcel.writeString(END)
        parcel.writeString(OPEN_TYPE)
        parcel.writeString(IMG)
        parcel.writeString(CALL_TYPE)
        parcel.writeString(entranceUid)
        parcel.writeString(title)
        parcel.writeString(address)
    }

    override fun describeContents(): Int {
        return 0
    }
}
