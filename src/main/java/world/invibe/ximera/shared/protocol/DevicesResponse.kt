package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

/** Response carrying a list of token devices. */
@Serializable
data class DevicesResponse(
    val success: Boolean = true,
    val devices: List<TokenDevice> = emptyList(),
)
