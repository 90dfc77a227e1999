/*
 * Forwards analytics calls to an EventTrackerInterface, wrapping screen names and actions in
 * TrackingScreen and TrackingAction first. The companion instance method builds the tracker on a
 * FireBaseTracker made from the given context.
 */
package net.calmelor.intercom.commoncode.analytics

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

class AppAnalyticTracker(private val tracker : EventTrackerInterface) {

    companion object {

        private lateinit var instance: AppAnalyticTracker

        @Synchronized
        @Deprecated("")
        @JvmStatic
        fun instance(applicationContext: Context?): AppAnalyticTracker {

            // Every call builds a new tracker and replaces the stored one, so no earlier object is
            // reused.
            instance = AppAnalyticTracker(FireBaseTracker(applicationContext))

            return instance
        }
    }

    fun trackItemView(itemView: ItemView?) {
        tracker.trackItemView(itemView)
    }

    fun trackScreenView(name: String?) {
        tracker.trackScreenView(TrackingScreen(name))
    }

    @Deprecated(message = "This method has been ported for convenience, use the global method trackAction(event: String, action: String) in GlobalMethods.kt")
    fun trackAction(event: String?, action : String?) {
        // The event string goes twice: alone and inside TrackingAction with the action.
        tracker.trackAction(event, TrackingAction(event, action))
    }

    fun setActivityName(activity: AppCompatActivity?, newName: String?) {
        tracker.setActivityName(activity, newName)
    }
}
