/*
 * Serializable reply; missing fields decode as success true and a null device.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DeviceNoteResponse(
    val success: Boolean = true,
    val device: TokenDevice? = null
)
