/*
 * Serializable record of a session id, connection id and three key strings.
 */
package world.invibe.ximera.shared.net

import kotlinx.serialization.Serializable

@Serializable
data class RegisterSessionRequest(
    val sessionId: String,
    val connId: Int,
    val keyLen: String,
    val keyData: String,
    val keyPad: String
)
