package world.invibe.ximera.shared.inbox

/**
 * Holds the desktop in-app toast callback. `showInboxSystemNotification`
 * (`InboxNotify_jvm.kt`) forwards every notification to it; nothing is shown
 * while no handler has been set.
 */
object DesktopInboxNotifier {
    /**
     * Volatile so a handler set on one thread reaches callers on others.
     */
    @Volatile
    var handler: ((title: String, body: String) -> Unit)? = null
}
