/*
 * Holds a serializable catalog reply: servers, account flags, byte usage and limit, daily traffic
 * history and control-plane URLs.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

/**
 * Each field has a default, so absent keys decode to empty, false or null.
 */
@Serializable
data class CatalogResponse(
    val servers: List<ServerInfo> = emptyList(),
    val guest: Boolean = false,
    @Serializable(with = FlexibleLongStringSerializer::class)
    val usedBytes: String? = null,
    @Serializable(with = FlexibleLongStringSerializer::class)
    val trafficLimit: String? = null,
    val trafficHistory: List<TrafficHistoryDay> = emptyList(),
    val controlPlaneUrls: List<String> = emptyList(),
    val telegramLinked: Boolean = false,
)
