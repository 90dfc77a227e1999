/*
 * Adds String.empty(), callable on the String type itself, which returns an empty string.
 */
@file:JvmName("UtilsKt")

package net.calmelor.voiplib.utils

fun String.Companion.empty(): String = ""
