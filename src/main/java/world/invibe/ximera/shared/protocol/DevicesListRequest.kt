/*
 * Serializable message whose single field is a token string, with nothing else sent.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DevicesListRequest(
    val token: String
)
