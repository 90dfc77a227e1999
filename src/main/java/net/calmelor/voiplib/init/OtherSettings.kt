/*
 * Declares the unregister-after-call switch and the snapshot base address, both given defaults in
 * AppSettings.
 */
package net.calmelor.voiplib.init

interface OtherSettings {

    val hasUnregisterAfterCall: Boolean

    val snapshotUrl: String

}
