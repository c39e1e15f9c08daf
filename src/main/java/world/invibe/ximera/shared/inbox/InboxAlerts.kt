package world.invibe.ximera.shared.inbox

import world.invibe.ximera.shared.protocol.InboxNotification

/**
 * The unread notifications that have not raised a system alert yet: those whose id is above the
 * watermark [lastId]. Server order is kept.
 */
fun inboxItemsToAlert(lastId: Long, items: List<InboxNotification>): List<InboxNotification> =
    items.filter { !it.read && it.id > lastId }
