/*
 * Serializable request carrying a token, a device id and ids to acknowledge; ids defaults to empty
 * when absent.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class InboxAckRequest(
    val token: String,
    val deviceId: String,
    val ids: List<Long> = emptyList(),
)
