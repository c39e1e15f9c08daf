package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable

/**
 * One day of traffic history.
 *
 * `bytes` is transported as a string and decoded with [FlexibleLongStringSerializer].
 */
@Serializable
data class TrafficHistoryDay(
    val day: String,
    @Serializable(with = FlexibleLongStringSerializer::class)
    val bytes: String? = null,
)
