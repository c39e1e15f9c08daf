package world.invibe.ximera.shared.routing

import world.invibe.ximera.shared.viewmodel.ANDROID_DEFAULT_EXCLUDED_APPS
import world.invibe.ximera.shared.viewmodel.DEFAULT_EXCLUDED_ROUTES

object RegionalRoutingSets {

    /** The RU set, built from the default excluded apps and routes. */
    val RU = RegionalRoutingSet(
        region = "RU",
        version = 1,
        androidApps = ANDROID_DEFAULT_EXCLUDED_APPS,
        routes = DEFAULT_EXCLUDED_ROUTES,
    )

    /**
     * Keys are the region strings as stored, so each set's region must be uppercase or forRegion
     * can never reach it.
     */
    private val byRegion: Map<String, RegionalRoutingSet> = listOf(RU).associateBy { it.region }

    /** Set for [region] (case-insensitive), or null if none is bundled. */
    fun forRegion(region: String): RegionalRoutingSet? = byRegion[region.uppercase()]
}
