/*
 * Keeps up to MAX_ENTRANCES serialized Entrances strings under the key LIST in a private
 * SharedPreferences file. Each feature gets its own file, chosen by the typeExtension name (WIDGET
 * or NOTIFICATION). Reads deserialize every stored string. Writes copy the stored set, change the
 * copy and store it back. Lookups and removals match entries by ENTRANCE_UID rather than by the
 * raw string.
 */
package net.calmelor.intercom.preferences

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import net.calmelor.intercom.commoncode.models.TdApi.Entrances
import net.calmelor.intercom.extensions.AppWidget

class ExtensionsPreferences(context: Context, typeExtension: String) {
    private val mSharedPrefs: SharedPreferences = context.getSharedPreferences(typeExtension, MODE_PRIVATE)
    /**
     * One editor is created per instance and reused by both write methods.
     */
    private val mEditor: SharedPreferences.Editor = mSharedPrefs.edit()

    companion object {
        @JvmStatic
        var WIDGET = "WIDGET_PREFERENCE"
        @JvmStatic
        var NOTIFICATION = "NOTIFICATION_PREFERENCE"
        @JvmStatic
        var MAX_ENTRANCES = 3

        @JvmStatic
        fun clear(context: Context) {
            // Wipes both feature files, whatever their contents, then calls
            // AppWidget.globalUpdate.
            val widgetPreferences =  context.getSharedPreferences(WIDGET, MODE_PRIVATE)
            val notificationPreferences =  context.getSharedPreferences(NOTIFICATION, MODE_PRIVATE)

            widgetPreferences.edit().clear().apply()
            notificationPreferences.edit().clear().apply()

            AppWidget.globalUpdate(context)
        }
    }

    fun isFull(): Boolean {
        val hashSet = mSharedPrefs.getStringSet("LIST", HashSet<String>())
        // With MAX_ENTRANCES at 3, a set holding 3 or more strings counts as full. addEntrance
        // does not check this itself.
        return hashSet!!.size >= MAX_ENTRANCES
    }

    fun getList(): ArrayList<Entrances> {
        val items = ArrayList<Entrances>()
        for (item in mSharedPrefs.getStringSet("LIST", HashSet<String>())!!) {
            items.add(Entrances.deserialize(item))
        }
        return items
    }

    /**
     * Stores the string as given. Adding an identical string leaves the set unchanged, but two
     * different strings with the same ENTRANCE_UID are both kept.
     */
    fun addEntrance(entrance: String) {
        // copy: the set returned by SharedPreferences must not be modified in place
        val hashSet = HashSet(mSharedPrefs.getStringSet("LIST", HashSet<String>())!!)
        hashSet.add(entrance)
        mEditor.putStringSet("LIST", hashSet).apply()
    }

    fun removeEntrance(entrance: Entrances?) {
        if (entrance == null) return

        // copy: the set returned by SharedPreferences must not be modified in place
        val hashSet = HashSet(mSharedPrefs.getStringSet("LIST", HashSet<String>())!!)

        // Loops over a snapshot list so that removing from hashSet inside the loop cannot throw
        // ConcurrentModificationException. Every entry with a matching ENTRANCE_UID is dropped.
        hashSet.toList().forEach {
            removeIfEntranceExist(it, entrance, hashSet)
        }

        val editor = mEditor
        // clear removes every key in this file, not only LIST. commit writes synchronously, unlike
        // the apply used by addEntrance.
        editor.clear()
        editor.putStringSet("LIST", hashSet).commit()
    }

    fun hasEntrance(entrance: Entrances?): Boolean {
        val entrances = mSharedPrefs.getStringSet("LIST", HashSet<String>())
        for (item in entrances!!) {
            // Compares deserialized ENTRANCE_UID values, so an entry stored as a different string
            // for the same entrance still matches.
            if (entrance!!.ENTRANCE_UID == Entrances.deserialize(item).ENTRANCE_UID) {
                return true
            }
        }
        return false
    }

    private fun removeIfEntranceExist(
            item: String,
            entrance: Entrances,
            entrances: MutableSet<String>
    ) {
        if (Entrances.deserialize(item).ENTRANCE_UID == entrance.ENTRANCE_UID) {
            entrances.remove(item)
        }
    }

}
