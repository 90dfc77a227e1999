/*
 * Forwards analytics event and action pairs to the app-wide tracker, marking actions that come
 * from Google TV.
 */
package net.calmelor.intercom.utils

import net.calmelor.intercom.MainApplication
import net.calmelor.intercom.commoncode.analytics.AppAnalyticTracker

fun trackAction(event: String, action: String) {
    AppAnalyticTracker.instance(MainApplication.instance).trackAction(event, action)
}

fun trackPlatformAction(event: String, action: String) {
    // On Google TV the action gets a "tv " prefix, so "open menu" is recorded as "tv open menu".
    if (Utils.isGoogleTV()) {
        trackAction(event, "tv $action")
    } else {
        trackAction(event, action)
    }
}
