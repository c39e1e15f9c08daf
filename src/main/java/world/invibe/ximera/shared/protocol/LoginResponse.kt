/*
 * Serializable message with one token string that has no default, so it is required.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val token: String,
)
