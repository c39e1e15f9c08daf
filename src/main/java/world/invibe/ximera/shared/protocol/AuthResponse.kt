/*
 * Holds a serializable authentication reply with session data, a server list, traffic figures and
 * control-plane URLs; the two byte counts are decoded by a custom serializer and kept as strings.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional and decodes
 * replies that omit any of them.
 */
@Serializable
data class AuthResponse(
    val sessionId: String? = null,
    val connId: Int = 0,
    val masterSecret: String? = null,
    val ticket: String? = null,
    val servers: List<ServerInfo> = listOf(),
    @Serializable(with = FlexibleLongStringSerializer::class)
    val usedBytes: String? = null,
    @Serializable(with = FlexibleLongStringSerializer::class)
    val trafficLimit: String? = null,
    val trafficHistory: List<TrafficHistoryDay> = listOf(),
    val controlPlaneUrls: List<String> = listOf(),
)
