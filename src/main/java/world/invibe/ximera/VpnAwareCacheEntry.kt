package world.invibe.ximera

import kotlinx.serialization.Serializable

/** One package's VPN-awareness verdict together with its stamp. */
@Serializable
data class VpnAwareCacheEntry(
    val stamp: String,
    val aware: Boolean,
)
