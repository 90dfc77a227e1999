/*
 * Loads snapshot bitmaps through Glide with both disk and memory caching turned off, so every
 * request fetches a fresh image. loadFirstSnapshot starts an asynchronous request for a
 * size-limited URL with this object as listener. When that request finishes, the bitmap (or null
 * on failure) is kept in firstSnapshot, saved to internal storage, and the current time is written
 * to shared preferences. Later, loadSnapshot runs on the IO dispatcher and reuses that bitmap for
 * the first frame if it has arrived; otherwise it waits on a new Glide request. Failures are
 * logged and turned into null or Unit rather than thrown.
 */
package net.calmelor.voiplib

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.calmelor.intercom.utils.Utils as IntercomUtils
import timber.log.Timber

class VoipPhotoLoader(private val context: Context) : RequestListener<Bitmap> {
    companion object {
        private var TAG: String = VoipPhotoLoader::class.java.name

        private const val URL_SNAPSHOT_SIZE = "?width=480&height=300"
    }

    /**
     * Set from Glide's callbacks and read in loadSnapshot. It is null until the first request
     * completes, and null again after a failed one.
     */
    var firstSnapshot: Bitmap? = null

    private val requestOptionsNoCache =
        RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)

    /**
     * Returns Glide's future, or Unit if building the request threw.
     */
    fun loadFirstSnapshot(url: String): Any {
        return try {
            Glide.with(context).asBitmap().load(getLinkWithSize(url))
                .apply(requestOptionsNoCache).listener(this).submit()
        } catch (e: Exception) {
            Timber.tag(TAG).d(e, "Error loading first snapshot")
            Unit
        }
    }

    suspend fun loadSnapshot(url: String, isFirst: Boolean): Bitmap? {
        return withContext(Dispatchers.IO) {
            // If the first request has not finished yet, firstSnapshot is still null and the frame
            // is fetched again below.
            if (isFirst && firstSnapshot != null) {
                firstSnapshot
            } else {
                try {
                    // get() blocks the IO thread until Glide delivers the bitmap or fails. The URL
                    // is used as given, without the size query.
                    Glide.with(context).asBitmap().load(url)
                        .apply(requestOptionsNoCache).submit().get()
                } catch (e: Exception) {
                    Timber.tag(TAG).d(e, "Load bitmap error")
                    null
                }
            }
        }
    }

    override fun onResourceReady(
        resource: Bitmap,
        model: Any,
        target: Target<Bitmap>,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        saveCallerPhoto(resource)
        // Returning false lets Glide go on to deliver the bitmap to its target as usual.
        return false
    }

    override fun onLoadFailed(
        e: GlideException?,
        model: Any,
        target: Target<Bitmap>,
        isFirstResource: Boolean
    ): Boolean {
        // A failure still stores null as the snapshot, records the time and passes null to the
        // save call.
        saveCallerPhoto(null)
        Timber.tag(TAG).d(e, "Failed to upload snapshot")

        return false
    }

    private fun saveCallerPhoto(resource: Bitmap?) {
        firstSnapshot = resource
        IntercomUtils.setTimeToSharedPreferences(context, Date())
        IntercomUtils.saveBitmapToInternal(context, resource)
    }

    private fun getLinkWithSize(url: String): String {
        // The fixed 480x300 query is added only when "width" appears nowhere in the URL. For
        // example, ".../snap" becomes ".../snap?width=480&height=300".
        return if (!url.contains("width")) url + URL_SNAPSHOT_SIZE else url
    }
}
