/*
 * Tracks whether the app process is in the foreground and when it last went to the background. The
 * process lifecycle delivers ON_START and ON_STOP to the two handlers. Each handler calls
 * setAppInactive, which posts a task on DispatchQueue.common that writes appTime. The getters read
 * appTime, where 0 means active and any other value is the moment of going to the background.
 */
package net.calmelor.intercom;

import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

public class LifecycleMediator implements LifecycleObserver {

    private final static String TAG = LifecycleMediator.class.getSimpleName();

    private static LifecycleMediator instance = null;
    /**
     * Written inside the posted task and read by the getters. Volatile makes each write visible to
     * readers on other threads.
     */
    private volatile long appTime = 0;

    public static final synchronized LifecycleMediator instance() {
	    if (instance == null) {
		    instance = new LifecycleMediator();
	    }
        return instance;
    }

    public void addObserver() {
        // Registers the static shared object rather than this, so call it on the object from
        // instance() after instance() has created it.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(instance);
    }

    @OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_START)
    void onMoveToForeground() {
        Log.d(TAG, "App returning to foreground");
        setAppInactive(false);
    }

    @OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP)
    void onMoveToBackground() {
        Log.d(TAG, "App moving to background");
        setAppInactive(true);
    }

    /**
     * Устанавливает время неактивности приложения
     *
     * @param value устанавливает время или нет
     */
    public void setAppInactive(boolean value) {
	    // The write happens inside the task handed to DispatchQueue.common, not on the calling
	    // line.
	    DispatchQueue.common.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (value) {
                    Log.d(TAG, "Set app inactivity time by moving background");
                    appTime = System.currentTimeMillis();
                } else {
                    Log.d(TAG, "Reset app inactivity time by moving foreground");
                    appTime = 0;
                }
            }
	    });
    }

    /**
     * app не находится в background
     */
    public boolean isAppFocused() {
        // Opposite of hasInactiveTime; appTime 0 yields true here and false there.
        return appTime == 0;
    }

    /**
     * Момент перехода приложения в неактивное состояние
     *
     * @return время в милисекундах, 0 если приложение активно
     */
    public long getAppInactiveTime() {
        return appTime;
    }

    public boolean hasInactiveTime() {
        // Any nonzero timestamp counts as inactive, so a value recorded at background time stays
        // until the next ON_START resets it.
        return appTime != 0 ? true : false;
    }
}
