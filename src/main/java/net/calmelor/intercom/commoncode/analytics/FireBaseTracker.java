/*
 * Sends app analytics to Firebase. The constructor gets the FirebaseAnalytics instance. Each track
 * method turns its argument into a Bundle and passes it with an event name to logEvent, the one
 * call to the SDK's event logging. Item views use Firebase's predefined VIEW_ITEM event, screen
 * views use the custom "user_screen" event, and actions use whatever event name the caller passes.
 * setActivityName skips bundles and sets the current screen directly.
 */
package net.calmelor.intercom.commoncode.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Реализация метрики Firebase
 */
public class FireBaseTracker implements EventTrackerInterface {

	private FirebaseAnalytics mFirebaseAnalytics;

	public FireBaseTracker(Context context) {
		// getInstance hands back the process-wide analytics object, so several trackers share one.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
	}

	public void trackItemView(ItemView itemView) {
		logEvent(FirebaseAnalytics.Event.VIEW_ITEM, createItemViewBundle(itemView));
	}

	public void trackAction(String eventName, TrackingAction trackingAction) {
		logEvent(eventName, createActionBundle(trackingAction));
	}

	public void trackScreenView(TrackingScreen screen) {
		// Screen views are logged as a custom event carrying the name in ITEM_NAME, separately
		// from the setCurrentScreen path below.
		logEvent(AnalyticsConst.Event.SCREEN, createScreenViewBundle(screen));
	}

	public void setActivityName(Activity activity, String name) {
		// Passing null for the class override lets Firebase use the activity's own class name.
		mFirebaseAnalytics.setCurrentScreen(activity, name, null);
	}

	private Bundle createItemViewBundle(ItemView itemView) {
		Bundle bundle = new Bundle();
		// Fills Firebase's standard id, name and category parameters from the ItemView getters.
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemView.getId());
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemView.getName());
		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, itemView.getCategory());
		return bundle;
	}

	private Bundle createScreenViewBundle(TrackingScreen screen) {
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, screen.getName());
		return bundle;
	}

	private Bundle createActionBundle(TrackingAction trackingAction) {
		Bundle bundle = new Bundle();
		// The action label goes under the app's own "item_action" key, not a predefined Firebase
		// parameter.
		bundle.putString(AnalyticsConst.Param.ITEM_ACTION, trackingAction.getName());
		return bundle;
	}

	private void logEvent(String event, Bundle bundle) {
		mFirebaseAnalytics.logEvent(event, bundle);
	}

}
