/*
 * Tracks whether the app process is in the foreground by observing ProcessLifecycleOwner. On start
 * it resets the stored time to 0, and on stop it records the current wall-clock time. The shared
 * object comes from instance(), and addObserver() registers that stored object rather than its
 * receiver, so instance() must be called first. Updates are posted to the common dispatch queue,
 * so a read made just after a lifecycle change may still see the old value.
 */
package net.calmelor.voiplib

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import net.calmelor.voiplib.dispatch.Dispatch
import net.calmelor.voiplib.dispatch.DispatchQueue

class LifecycleMediator : LifecycleObserver {
    /**
     * It is written on the dispatch queue and read from other threads, which is why it is
     * volatile.
     */
    @Volatile
    private var appInactiveTime: Long = 0
    private val dispatch: Dispatch = DispatchQueue.common

    companion object {
        private val TAG = LifecycleMediator::class.java.simpleName

        private var instance: LifecycleMediator? = null

        @Synchronized
        fun instance(): LifecycleMediator = instance ?: LifecycleMediator().also {
            instance = it
        }
    }

    /**
     * Also true before the first stop event, because the field starts at 0.
     */
    fun isAppFocused() = getAppInactiveTime() == 0L

    fun addObserver() {
        // Throws a NullPointerException if instance() was never called, because the stored
        // instance is still null.
        ProcessLifecycleOwner.get().lifecycle.addObserver(instance!!)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    internal fun onMoveToForeground() {
        setAppInactive(false)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    internal fun onMoveToBackground() {
        setAppInactive(true)
    }

    // Stores the moment the app went to background, or 0 while it is in foreground
    private fun setAppInactive(value: Boolean) {
        dispatch.postRunnable(Runnable {
            appInactiveTime = if (value) {
                System.currentTimeMillis()
            } else {
                0
            }
        })
    }

    fun getAppInactiveTime(): Long {
        return appInactiveTime
    }

    fun hasInactiveTime() = getAppInactiveTime() != 0L
}
