package world.invibe.ximera.shared.routing

/**
 * Per-region split-routing set: the Android apps and the routes for a region.
 * `version` identifies the revision of the set.
 */
data class RegionalRoutingSet(
    val region: String,
    val version: Int,
    val androidApps: List<String>,
    val routes: List<String>,
) {
    /** Apps for the given client platform; only Android has an app list. */
    fun appsFor(platformKind: String): List<String> =
        if (platformKind == "android") androidApps else emptyList()
}
