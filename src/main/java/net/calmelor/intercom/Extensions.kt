/*
 * Calendar helpers that compare year, month and day of month, ignoring the time of day; isToday
 * and isYesterday compare against the current date.
 */
package net.calmelor.intercom

import java.util.Calendar

fun Calendar.isDateEqual(date: Calendar) =
        get(Calendar.YEAR) == date.get(Calendar.YEAR) &&
                get(Calendar.MONTH) == date.get(Calendar.MONTH) &&
                get(Calendar.DATE) == date.get(Calendar.DATE)

/**
 * True for the same day or any earlier instant.
 */
fun Calendar.isDateEqualAndBefore(date: Calendar) = (get(Calendar.YEAR) == date.get(Calendar.YEAR) &&
        get(Calendar.MONTH) == date.get(Calendar.MONTH) &&
        get(Calendar.DATE) == date.get(Calendar.DATE)) || before(date)

fun Calendar.isToday(): Boolean {
    val today = Calendar.getInstance()
    return isDateEqual(today)
}

fun Calendar.isYesterday(): Boolean {
    val today = Calendar.getInstance()
    today.add(Calendar.DATE, -1)
    return isDateEqual(today)
}
