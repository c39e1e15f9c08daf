package world.invibe.ximera

/**
 * Result of a scan: the packages and the cache of VPN-awareness entries.
 */
data class VpnAwareScanResult(
    val packages: List<String>,
    val cache: Map<String, VpnAwareCacheEntry>,
)
