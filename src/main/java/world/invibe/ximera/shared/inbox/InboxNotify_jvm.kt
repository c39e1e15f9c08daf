package world.invibe.ximera.shared.inbox

/**
 * Desktop notification: forwards title and body to the in-app toast handler
 * published on [DesktopInboxNotifier]. The notification id is not used here.
 */
fun showInboxSystemNotification(title: String, body: String, notificationId: Long) {
    // With no handler set, the notification is silently dropped.
    DesktopInboxNotifier.handler?.invoke(title, body)
}
