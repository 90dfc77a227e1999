/*
 * Lets Room store AccessInfo objects, string lists and string arrays as JSON text columns through
 * Gson, and java.sql.Date values as epoch milliseconds. Room picks each pair of converters by its
 * parameter and return types.
 */
package net.calmelor.intercom.commoncode.room

import androidx.room.TypeConverter

import com.google.gson.Gson

import java.sql.Date

import net.calmelor.intercom.commoncode.models.TdApi.AccessInfo

class Converters {

    /**
     * A null column stays null. A non-null string must be JSON that Gson can map onto AccessInfo.
     */
    @TypeConverter
    fun stringToAccessInfo(value: String?): AccessInfo? {
        return value?.let {
            Gson().fromJson<AccessInfo>(value, AccessInfo::class.java)
        }
    }

    @TypeConverter
    fun accessInfoToString(accessInfo: AccessInfo?): String? {
        return accessInfo?.let {
            Gson().toJson(accessInfo)
        }
    }

    @TypeConverter
    fun listToString(list: List<String>?): String? {
        return list?.let {
            Gson().toJson(list)
        }
    }

    /**
     * Gson decodes into a raw List, so the element types come from the JSON itself. A value
     * written by listToString holds only strings, e.g. ["a","b"] gives [a, b].
     */
    @TypeConverter
    fun stringToList(value: String?): List<String>? {
        return value?.let {
            Gson().fromJson(value, List::class.java)
        } as List<String>?
    }

    @TypeConverter
    fun arrayToString(list: Array<String>?): String? {
        return list?.let {
            Gson().toJson(list)
        }
    }

    @TypeConverter
    fun stringToArray(value: String?): Array<String>? {
        return value?.let {
            Gson().fromJson(value, Array<String>::class.java)
        }
    }


    @TypeConverter
    fun dateToLong(date: Date): Long {
        return date.time
    }

    @TypeConverter
    fun longToDate(value: Long): Date {
        return Date(value)
    }
}
