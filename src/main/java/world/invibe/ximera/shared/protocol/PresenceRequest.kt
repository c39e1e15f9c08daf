/*
 * Serializable payload pairing a token and device id; session, connection and server fields may be
 * omitted and default to null.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PresenceRequest(
    val token: String,
    val deviceId: String,
    val sessionId: String? = null,
    val connId: Int? = null,
    val serverAddress: String? = null,
    val serverLocation: String? = null,
)
