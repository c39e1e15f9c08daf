package world.invibe.ximera.shared.viewmodel

import kotlinx.serialization.Serializable

/**
 * A single day's traffic total in bytes.
 */
@Serializable
data class DailyTrafficBucket(val day: String, val bytes: Long)
