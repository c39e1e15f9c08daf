/*
 * Holds inbox state as observable flows: the item list, an unread count and one banner item. A
 * poll result replaces the list through applyPoll, which also picks a banner and raises system
 * notifications. Between polls, markReadLocal and dismissBanner change that state. Two persisted
 * settings keys carry progress across restarts: the last dismissed banner id and the highest id
 * already handled as a system notification.
 */
package world.invibe.ximera.shared.viewmodel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import world.invibe.ximera.shared.inbox.AppForeground
import world.invibe.ximera.shared.inbox.inboxItemsToAlert
import world.invibe.ximera.shared.inbox.showInboxSystemNotification
import world.invibe.ximera.shared.protocol.InboxNotification
import world.invibe.ximera.shared.util.SettingsManager
import world.invibe.ximera.shared.util.getSettingsManager

object AppInbox {
    private val settings: SettingsManager = getSettingsManager()
    private const val BANNER_KEY = "inbox_last_banner_id"

    private val _items = MutableStateFlow<List<InboxNotification>>(emptyList())
    val items: StateFlow<List<InboxNotification>> = _items.asStateFlow()

    private val _unread = MutableStateFlow(0)
    val unreadCount: StateFlow<Int> = _unread.asStateFlow()

    private val _banner = MutableStateFlow<InboxNotification?>(null)
    val banner: StateFlow<InboxNotification?> = _banner.asStateFlow()

    fun applyPoll(notifications: List<InboxNotification>, unread: Int) {
        val previousIds = _items.value.map { it.id }.toSet()
        _items.value = notifications
        // The reported count is raised to at least the unread items in the list, so unread=1 with
        // three unread items gives 3.
        _unread.value = unread.coerceAtLeast(notifications.count { !it.read })

        val newest = notifications.firstOrNull { !it.read }
        val lastBannerId = settings.getString(BANNER_KEY, "")
        // A banner appears only for the first unread item, and only if it was absent from the
        // previous list and not already dismissed, so polling the same list twice does not raise
        // it again.
        if (newest != null && newest.id !in previousIds && newest.id.toString() != lastBannerId) {
            _banner.value = newest
        }
        emitSystemNotifications(notifications)
    }

    fun rememberSystemShown(id: Long) {
        if (id <= 0L) return
        val last = settings.getString("inbox_last_system_id", "").toLongOrNull() ?: 0L
        if (id > last) {
            settings.setString("inbox_last_system_id", id.toString())
        }
    }

    fun shouldAlertSystem(id: Long): Boolean {
        // Ids of zero or below are not tracked, so they always alert.
        if (id <= 0L) return true
        val last = settings.getString("inbox_last_system_id", "").toLongOrNull() ?: 0L
        return id > last
    }

    private fun emitSystemNotifications(notifications: List<InboxNotification>) {
        val lastSystemId = settings.getString("inbox_last_system_id", "").toLongOrNull() ?: 0L
        val unshown = inboxItemsToAlert(lastSystemId, notifications)
        if (unshown.isEmpty()) return
        val maxId = unshown.maxOf { it.id }
        // Notifications are posted only while the app is not in the foreground, and at most five
        // of them. The stored id still advances to the highest unshown id even when nothing is
        // posted.
        if (!AppForeground.active) {
            unshown.take(5).forEach { n ->
                showInboxSystemNotification(n.title, n.body, n.id)
            }
        }
        rememberSystemShown(maxId)
    }

    fun dismissBanner() {
        _banner.value?.let { settings.setString(BANNER_KEY, it.id.toString()) }
        _banner.value = null
    }

    fun markReadLocal(ids: Collection<Long>) {
        if (ids.isEmpty()) return
        val set = ids.toSet()
        _items.value = _items.value.map { n ->
            if (n.id in set) n.copy(read = true) else n
        }
        _unread.value = _items.value.count { !it.read }
        // A banner whose item was just marked read is dismissed, and its id is persisted.
        _banner.value?.let { if (it.id in set) dismissBanner() }
    }

    fun clear() {
        _items.value = emptyList()
        _unread.value = 0
        _banner.value = null
    }
}
