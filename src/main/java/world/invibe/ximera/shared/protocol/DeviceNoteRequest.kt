/*
 * Serializable message pairing a token and device id with free-text note contents.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DeviceNoteRequest(
    val token: String,
    val deviceId: String,
    val note: String
)
