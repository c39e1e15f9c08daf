package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

/**
 * Reply of `POST /inbox`: the token's notifications and the server's unread count.
 */
@Serializable
data class InboxResponse(
    val notifications: List<InboxNotification> = emptyList(),
    val unread: Int = 0,
)
