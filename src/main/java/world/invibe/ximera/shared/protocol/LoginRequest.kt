/*
 * Serializable message of four optional strings, each defaulting to null, so any may be omitted.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String? = null,
    val password: String? = null,
    val provider: String? = null,
    val oauthCode: String? = null,
)
