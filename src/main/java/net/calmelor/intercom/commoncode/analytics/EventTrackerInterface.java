/*
 * Contract for analytics backends: item views, named actions, screen views and current-activity
 * naming.
 */
package net.calmelor.intercom.commoncode.analytics;

import android.app.Activity;

public interface EventTrackerInterface {

	void trackItemView(ItemView itemView);

	void trackAction(String eventName, TrackingAction trackingAction);

	void trackScreenView(TrackingScreen screen);

	void setActivityName(Activity activity, String name);
}
