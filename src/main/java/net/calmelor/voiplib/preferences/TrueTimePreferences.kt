package net.calmelor.voiplib.preferences

import android.content.Context
import android.content.SharedPreferences

import com.instacart.library.truetime.TrueTime

import kotlin.math.abs

import net.calmelor.voiplib.VoipLib

import timber.log.Timber

/**
 * Кэширование разницы между системным временем и настоящим
 */
object TrueTimePreferences {
    private const val KEY_CACHED_SHARED_PREFS = "com.instacart.library.truetime.shared_preferences"
    private const val KEY_TIME_DELTA = "com.instacart.library.truetime.time_delta"
    private const val DEFAULT_CACHED_DELTA: Long = -1
    private const val MAX_TIME_DRIFT = 100

    private val sharedPrefs: SharedPreferences = VoipLib.context.getSharedPreferences(KEY_CACHED_SHARED_PREFS, Context.MODE_PRIVATE)
    private val sharedPrefsEditor: SharedPreferences.Editor = sharedPrefs.edit()

    /**
     * Проверяем, нужно ли обновлять кэш времени
     *
     * Если TrueTime не инициализирован, возвращаем false
     * Если кэш времени не проинициализирован, сохраняем его и возвращаем false
     * Если текущая разница в растянулась от закэшированной более чем на 100мс, возвращаем true и очищаем все связанные с TrueTime кэши
     *
     * @return Надо ли обновлять кэш времени TrueTime
     */
    fun needToUpdateCache(): Boolean {
        if (!TrueTime.isInitialized()) return false

        val cachedTimeDelta = getCachedTimeDelta()

        // No baseline yet: store one, and report no update needed.
        if (cachedTimeDelta == DEFAULT_CACHED_DELTA) {
            saveTimeDelta()
            return false
        }

        val currentTimeDelta = getCurrentTimeDelta()

        // Example: cached 20 ms, current 150 ms gives drift 130 > 100, so caches are cleared and
        // true is returned.
        val isRequired = abs(currentTimeDelta - cachedTimeDelta) > MAX_TIME_DRIFT

        if (isRequired) clear()

        return isRequired
    }

    /**
     * Получаем текущую разницу между системным временем и актуальным
     *
     * @return текущая разница между системным временем и актуальным, либо -1, если возникло исключение
     */
    private fun getCurrentTimeDelta(): Long {
        return try {
            val systemTime = System.currentTimeMillis()
            val trueTime = TrueTime.now()

            // Absolute value, so a clock 50 ms ahead and one 50 ms behind give the same delta.
            abs(systemTime - trueTime.time)
        } catch (e: RuntimeException) {
            Timber.i(e, "Get current TrueTime error")
            // A failed read returns -1, which saveTimeDelta then stores, so the next check
            // re-saves instead of comparing.
            DEFAULT_CACHED_DELTA
        }
    }

    /**
     * Сохраняем текущую разницу между временем и системным временем
     *
     * Если TrueTime не инициализирован, ничего не сохраняем
     */
    fun saveTimeDelta() {
        if (!TrueTime.isInitialized()) return

        val currentTimeDelta = getCurrentTimeDelta()

        sharedPrefsEditor.putLong(KEY_TIME_DELTA, currentTimeDelta).apply()
    }

    /**
     * Получаем закэшированную разницу между системным временем и настоящим
     *
     * @return закэшированная разница между системным временем и настоящим, либо значение по умолчанию
     */
    private fun getCachedTimeDelta(): Long {
        return sharedPrefs.getLong(KEY_TIME_DELTA, DEFAULT_CACHED_DELTA)
    }

    /**
     * Очищаем все связанные с TrueTime кэши
     */
    private fun clear() {
        // Wipes every key in this preferences file, so the next check finds -1 and saves a fresh
        // delta.
        sharedPrefsEditor.clear().apply()
    }
}
