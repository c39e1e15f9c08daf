package world.invibe.ximera.shared.net

import kotlinx.serialization.json.Json
import world.invibe.ximera.nowMillis
import world.invibe.ximera.shared.DeployServersGenerated
import world.invibe.ximera.shared.protocol.ServerInfo
import world.invibe.ximera.shared.util.SettingsManager
import world.invibe.ximera.shared.util.settingsManager

/**
 * Shared client-side store of compiled endpoints plus the server-advertised
 * override layer.
 *
 *  - [urls] = the server's cached `control_plane_urls` merged with the
 *    build-generated baked list ([DeployServersGenerated.controlPlaneUrls]),
 *    which is also the bootstrap seed when no server sync has ever succeeded.
 *  - [controlPlaneUrlFor] maps a data-plane `address` to its control-plane base
 *    URL from the cached per-server map, seeded from the baked static list.
 *
 * Pure state holder — no IO of its own. Persists the latest snapshot via
 * [SettingsManager]; consumers feed it fresh data with [absorbFromControlPlane].
 */
class EndpointDirectory(
    private val settings: SettingsManager,
    private val seedUrls: List<String> = DeployServersGenerated.controlPlaneUrls,
    private val seedServerUrls: Map<String, String> = DeployServersGenerated.serverControlPlaneUrls,
) {
    /**
     * ignoreUnknownKeys lets stored JSON with extra fields still decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Null until the first snapshot() call; persist keeps it in step with settings.
     */
    private var memory: EndpointSnapshot? = null

    /** Current effective snapshot, loaded from settings on first use. */
    fun snapshot(): EndpointSnapshot = memory ?: load().also { memory = it }

    /** Server-provided control-plane URLs over the baked seed list (merged). */
    fun urls(): List<String> = mergeControlPlaneUrls(snapshot().controlPlaneUrls, seedUrls)

    /**
     * Control-plane base URL for a data-plane `address`, or `null` if unknown.
     *
     * A cached plain-`http` entry never shadows a seed `https` URL for the same
     * host: the seed wins. Otherwise the cached entry is preferred over the seed.
     */
    fun controlPlaneUrlFor(dataPlaneAddress: String): String? {
        // Trimmed so surrounding whitespace still matches the map keys; blank input has no entry.
        val address = dataPlaneAddress.trim()
        if (address.isEmpty()) return null
        val cached = snapshot().serverControlPlaneUrls[address]
        val seed = seedServerUrls[address]
        // An `https://` seed wins when nothing is cached or the cached entry is plain `http://`.
        if (seed != null && seed.startsWith("https://", ignoreCase = true)) {
            // A cached https entry, or any scheme other than http, still wins over an https seed.
            if (cached == null || cached.startsWith("http://", ignoreCase = true)) {
                return seed
            }
        }
        return cached ?: seed
    }

    fun cachedCatalog(): List<ServerInfo> = snapshot().catalog

    /**
     * Absorb a freshly fetched server catalog: cache the server-provided
     * control-plane URL list, each entry's own control-plane URL, and the
     * server catalog, then persist it. The `127.0.0.1` entry is excluded from
     * the catalog; if nothing remains, the previous catalog is kept.
     *
     * An entry's own `controlPlaneUrl` is normalized and cached; when it is
     * missing or fails normalization, [controlPlaneUrlFor] is used instead.
     *
     * Does not verify any signature — that is [absorbSignedManifest]'s job.
     */
    fun absorbFromControlPlane(
        controlPlaneUrls: List<String>,
        servers: List<ServerInfo>,
        nowSeconds: Long = currentUnixSeconds(),
    ) {
        val current = snapshot()
        val nextUrls = mergeControlPlaneUrls(controlPlaneUrls, current.controlPlaneUrls, seedUrls)
        val nextServerMap = current.serverControlPlaneUrls.toMutableMap()
        // Re-seed the map from the compiled-in per-address pins before folding in
        // the server-advertised URLs, so stale persisted entries get replaced.
        nextServerMap.putAll(seedServerUrls)
        // The fallback reads the stored snapshot, not nextServerMap, so it yields the previously
        // cached or seed URL. Entries with no URL either way are dropped from the map but still
        // reach the catalog.
        val controlPlaneUrlByAddress = servers
            .mapNotNull { entry ->
                val cp = entry.controlPlaneUrl
                    ?.let(::normalizeControlPlaneUrl)
                    ?: controlPlaneUrlFor(entry.address)
                cp?.let { entry.address to it }
            }
        // Added after the seed pins, so server-advertised URLs overwrite them here;
        // controlPlaneUrlFor still prefers an https seed over a cached plain-http entry when
        // reading.
        nextServerMap.putAll(controlPlaneUrlByAddress)
        val nextCatalog = servers.filterNot { it.address == "127.0.0.1" }
            .ifEmpty { current.catalog }

        // The stored ts becomes nowSeconds, so a later signed manifest with an older ts is
        // rejected by absorbSignedManifest.
        persist(
            EndpointSnapshot(
                ts = nowSeconds,
                controlPlaneUrls = nextUrls,
                serverControlPlaneUrls = nextServerMap,
                catalog = nextCatalog,
            ),
        )
    }

    /**
     * Absorb a signed manifest. Verifies it against [publicKeySpkiHex] first;
     * rejects an invalid signature (returns false, no state mutation) or an
     * older `ts` (rollback/replay guard). Only once verified does it merge the
     * manifest's control-plane URL list under the manifest's `ts`.
     */
    fun absorbSignedManifest(
        manifest: BootstrapManifest,
        publicKeySpkiHex: String,
    ): Boolean {
        if (!manifest.verify(publicKeySpkiHex)) return false
        val current = snapshot()
        // Accept the first signed manifest unconditionally (empty store);
        // thereafter reject a manifest older than the stored `ts`.
        if (current.controlPlaneUrls.isNotEmpty() && manifest.ts < current.ts) return false

        val nextUrls = mergeControlPlaneUrls(manifest.controlPlaneUrls, current.controlPlaneUrls, seedUrls)
        // copy keeps the catalog and per-address map; only ts and the URL list change.
        persist(
            current.copy(
                ts = manifest.ts,
                controlPlaneUrls = nextUrls,
            ),
        )
        return true
    }

    private fun persist(snapshot: EndpointSnapshot) {
        memory = snapshot
        settings.setString(
            SETTINGS_KEY,
            json.encodeToString(EndpointSnapshot.serializer(), snapshot),
        )
    }

    private fun load(): EndpointSnapshot {
        val raw = settings.getString(SETTINGS_KEY, "")
        // A missing value or JSON that fails to decode falls back to an empty snapshot instead of
        // throwing; the next persist overwrites it.
        if (raw.isEmpty()) return EndpointSnapshot()
        return try {
            json.decodeFromString(EndpointSnapshot.serializer(), raw)
        } catch (e: Exception) {
            EndpointSnapshot()
        }
    }

    companion object {
        /** SettingsManager key for the persisted EndpointSnapshot JSON. */
        const val SETTINGS_KEY = "hotswap_endpoints_v1"

        /** Process-wide directory backed by the shared [SettingsManager]. */
        val shared: EndpointDirectory by lazy { EndpointDirectory(settingsManager) }

        /**
         * Integer division truncates, e.g. 12_345 ms gives 12 s.
         */
        fun currentUnixSeconds(): Long = nowMillis / 1_000L
    }
}
