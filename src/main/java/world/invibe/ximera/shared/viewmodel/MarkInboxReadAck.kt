/*
 * Acknowledges the given inbox ids as read through the client's ackInbox.
 */
package world.invibe.ximera.shared.viewmodel

import world.invibe.ximera.shared.net.ControlPlaneClient

internal suspend fun ControlPlaneClient.markInboxReadAck(access: String, ids: List<Long>) {
    ackInbox(access, ids)
}
