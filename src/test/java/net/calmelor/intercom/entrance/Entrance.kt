/*
 * Shared setup for the entrance tests. It builds entrance JSON in the shape the app parses, stores
 * entrances in the Room cache off the main thread, and signs a user in. It also collects the
 * visible texts of a view tree. Tests call signIn and cache before launching an activity, then
 * compare texts() with what a screen should show.
 */
package net.calmelor.intercom.entrance

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import net.calmelor.intercom.MainApplication
import net.calmelor.intercom.TestServer
import net.calmelor.intercom.commoncode.models.TdApi.Auth
import net.calmelor.intercom.commoncode.models.TdApi.Entrances
import net.calmelor.intercom.commoncode.room.DataAccessObject
import java.sql.Date
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** Entrances as the TD API gives them, a signed-in user, and what a screen shows. */
object Entrance {
    fun json(uid: String, title: String, open: String = "OK", video: String = "OK", archive: Boolean = false): String {
        // access is true only when the reason is OK, and the comment is left empty.
        fun flag(reason: String) = "{\"access\":${reason == "OK"},\"reason\":\"$reason\",\"comment\":\"\"}"
        // The address is the title plus " street", so Front gives Front street. The snapshot URL
        // points at the test server.
        return "{\"ENTRANCE_UID\":\"$uid\",\"TITLE\":\"$title\",\"ADDRESS\":\"$title street\"," +
            "\"OPEN_BUTTON\":${flag(open)},\"CALL\":${flag("OK")},\"VIDEO\":${flag(video)}," +
            "\"RTSP\":[\"rtsp://127.0.0.1/$uid/live\"],\"SNAPSHOT_URLS\":[\"${TestServer.url}/devices/$uid/snapshot/0/data\"]," +
            "\"ARCHIVE_ACCESS\":$archive}"
    }

    /**
     * Joins entrance JSON strings into one array: a and b give [a,b].
     */
    fun list(vararg entrances: String) = entrances.joinToString(",", "[", "]")

    /** Puts entrances in the app's cache as MainPresenter stores them. */
    fun cache(vararg entrances: String, stale: Boolean = false) = db {
        // Stale entrances get an expiry date at the epoch, so they count as already expired.
        insert(entrances.map { Entrances.deserialize(it).apply { if (stale) expiredDate = Date(0) } })
    }

    /** Room refuses the main thread, as on a device. */
    fun <T> db(block: DataAccessObject.() -> T): T =
        Executors.newSingleThreadExecutor().submit(Callable { MainApplication.instance.database.dataAccessObject().block() }).get()

    fun signIn() {
        // The stored access window is wide enough for the login to count as current. The server
        // sees TOKEN as "Bearer td-token".
        MainApplication.instance.authUser.storeAuth(Auth().apply {
            TOKEN = "td-token"
            ACCESS_BEGIN = "2024-01-01 00:00:00"
            ACCESS_END = "2099-01-01 00:00:00"
            USER_ID = 42
        })
    }

    /** The texts of the visible TextViews under view. */
    fun texts(view: View): List<String> = when {
        // A view that isn't visible hides its whole subtree, so none of its texts are counted.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        // Children are walked depth first in child order, so the texts come out in the order of
        // the view tree.
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
