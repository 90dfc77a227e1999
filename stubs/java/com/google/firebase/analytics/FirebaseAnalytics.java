// Stand-in for Firebase Analytics (com.google.firebase.analytics): a plain stand-in that sends nothing and keeps what is logged in memory, readable through getLoggedEvents().
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {

    public static final class Event {
        public static final String VIEW_ITEM = "view_item";

        private Event() {
        }
    }

    public static final class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String ITEM_CATEGORY = "item_category";

        private Param() {
        }
    }

    /** setCurrentScreen is recorded as this event, with these two parameters. */
    private static final String SCREEN_VIEW = "screen_view";
    private static final String SCREEN_NAME = "screen_name";
    private static final String SCREEN_CLASS = "screen_class";

    private static FirebaseAnalytics sInstance;

    private final List<Pair<String, Bundle>> mLoggedEvents = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    /** One shared instance; the context is not used and may be null. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    /** Records the event name with a copy of its parameters (an empty Bundle for null). */
    public void logEvent(String name, Bundle params) {
        Bundle copy = params == null ? new Bundle() : new Bundle(params);
        synchronized (mLoggedEvents) {
            mLoggedEvents.add(new Pair<>(name, copy));
        }
    }

    /**
     * Records a "screen_view" event with "screen_name", and "screen_class" set to classOverride
     * or, when that is null, the activity's simple class name.
     */
    public void setCurrentScreen(Activity activity, String screenName, String classOverride) {
        Bundle params = new Bundle();
        params.putString(SCREEN_NAME, screenName);
        String screenClass = classOverride;
        if (screenClass == null && activity != null) {
            screenClass = activity.getClass().getSimpleName();
        }
        params.putString(SCREEN_CLASS, screenClass);
        logEvent(SCREEN_VIEW, params);
    }

    /** A snapshot of everything logged so far, oldest first: (event name, parameters). */
    public List<Pair<String, Bundle>> getLoggedEvents() {
        synchronized (mLoggedEvents) {
            return Collections.unmodifiableList(new ArrayList<>(mLoggedEvents));
        }
    }
}
