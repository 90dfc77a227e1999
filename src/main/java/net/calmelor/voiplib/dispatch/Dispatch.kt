/*
 * Runs a named thread with its own Looper so that other threads can queue, delay or cancel
 * Runnables on it. The constructor starts the thread, and run() prepares the Looper, stores a
 * Handler and then loops. postRunnable and cancelRunnable pass their work to that Handler.
 */
package net.calmelor.voiplib.dispatch

import android.os.Handler
import android.os.Looper

import timber.log.Timber

internal class Dispatch(threadName: String) : Thread() {
    @Volatile
    private var handler: Handler? = null

    init {
        name = threadName
        start()
    }

    fun cancelRunnable(runnable: Runnable) {
        try {
            handler?.removeCallbacks(runnable)
        } catch (e: Exception) {
            Timber.e(e, "failed Dispatch cancelRunnable")
        }
    }

    @JvmOverloads
    fun postRunnable(runnable: Runnable, delay: Long = 0) {
        try {
            if (delay <= 0) {
                handler?.post(runnable)
            } else {
                handler?.postDelayed(runnable, delay)
            }
        } catch (e: Exception) {
            if (handler != null) {
                Timber.e(e, "failed Dispatch postRunnable")
            }
        }
    }

    override fun run() {
        Looper.prepare()
        // Handler() binds to the calling thread's Looper, so it must come after Looper.prepare().
        // Until this line sets handler, post and cancel calls are skipped by their ?. calls.
        handler = Handler()
        Looper.loop()
    }

    companion object {
        private val TAG = Dispatch::class.java.simpleName
    }
}
