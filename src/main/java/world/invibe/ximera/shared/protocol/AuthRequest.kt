/*
 * Serializable payload pairing a token with optional device info, null by default.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AuthRequest(
    val token: String,
    val device: DeviceInfo? = null,
)
