/*
 * Gives a network-synchronized time in milliseconds, with the device clock as a fallback. A
 * top-level IO coroutine starts as soon as this file's class is initialized and sets up TrueTime
 * with a shared-preferences cache. If TrueTimePreferences reports the cache stale, it sets
 * TrueTime up again and saves the time delta. getTrueTime waits on that job while TrueTime is not
 * ready.
 */
@file:JvmName("TrueTimeUtilsKt")

package net.calmelor.voiplib.utils

import com.instacart.library.truetime.TrueTime
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import net.calmelor.voiplib.VoipLib
import net.calmelor.voiplib.preferences.TrueTimePreferences
import timber.log.Timber

private val trueTimeJob: Job = CoroutineScope(Dispatchers.IO).launch {
    init()
    if (TrueTimePreferences.needToUpdateCache()) {
        init()
        TrueTimePreferences.saveTimeDelta()
    }
}

/**
 * Failures here are only logged, which leaves TrueTime uninitialized, so getTrueTime returns
 * Date().time instead.
 */
internal suspend fun init() = withContext(Dispatchers.IO) {
    try {
        TrueTime.build().withSharedPreferencesCache(VoipLib.context).withLoggingEnabled(false)
            .withConnectionTimeout(INIT_TIMEOUT).initialize()
    } catch (e: Exception) {
        Timber.i(e, "TrueTime init error")
    }
}

fun initTrueTime() {
    if (!TrueTime.isInitialized()) {
        trueTimeJob.start()
    }
}

fun getTrueTime(): Long {
    if (!TrueTime.isInitialized()) {
        runBlocking { trueTimeJob.join() }
    }
    var trueTime = try {
        if (TrueTime.isInitialized()) {
            val now: Date = TrueTime.now()
            now.time
        } else {
            UNKNOWN_TIME
        }
    } catch (e: RuntimeException) {
        Timber.i(e, "TrueTime request error")
        UNKNOWN_TIME
    }
    if (trueTime == UNKNOWN_TIME) {
        trueTime = Date().time
    }
    return trueTime
}

private const val INIT_TIMEOUT = 2000
/**
 * Sentinel meaning no reading was obtained; getTrueTime swaps it for the device clock.
 */
private const val UNKNOWN_TIME = 0L
