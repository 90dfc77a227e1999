package net.calmelor.voiplib.init

/**
 * Lets the app replace the library's notification title and call icons; null keeps the library's
 * own.
 */
interface NotificationResChanger {

    val foregroundNotificationTitle: String?

    val icCallId: Int?

    val icCallEndId: Int?

    val icCallEndKitkatId: Int?

    val icCallKitkatId: Int?

}
