package net.calmelor.intercom

import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * A looper thread that starts itself on construction. Its handler appears only once run() has
 * executed.
 */
class Dispatch(threadName: String) : Thread() {

    /**
     * Written on the looper thread and read from callers, hence volatile.
     */
    @Volatile
    private var handler: Handler? = null

    init {
        name = threadName
        start()
    }

    fun cancelRunnable(runnable: Runnable) {
        try {
            if (handler != null)
                handler!!.removeCallbacks(runnable)
        } catch (e: Exception) {
            Log.e(TAG, "failed Dispatch cancelRunnable", e)
        }

    }

    @JvmOverloads
    fun postRunnable(runnable: Runnable, delay: Long = 0) {
        try {
            // Before run() sets the handler, an immediate post goes through a Handler on the
            // calling thread's Looper, for this post alone. Without one it throws and is caught
            // here. A delayed post made then is dropped.
            if (delay <= 0)
                (handler ?: Handler()).post(runnable)
            else
                handler?.postDelayed(runnable, delay)
        } catch (e: Exception) {
            if (handler != null)
                Log.e(TAG, "failed Dispatch postRunnable", e)
        }

    }

    override fun run() {
        Looper.prepare()
        handler = Handler()
        Looper.loop()
    }

    companion object {
        private val TAG = Dispatch::class.java.simpleName
    }
}
