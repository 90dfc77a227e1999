/*
 * Holds one shared "common" Dispatch thread, which starts when this object is first accessed.
 */
package net.calmelor.voiplib.dispatch

internal object DispatchQueue {

    @Volatile var common = Dispatch("common")

}
