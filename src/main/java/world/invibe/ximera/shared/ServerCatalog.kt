/*
 * Builds the connect server list by combining caller-supplied servers with the embedded generated
 * catalog, giving each entry a relay fallback; fallbackConnectCatalog cleans its inputs, merges
 * them via mergeWithEmbedded, then appends embedded public servers not yet listed.
 */
package world.invibe.ximera.shared

import world.invibe.ximera.shared.protocol.ServerInfo

/**
 * Helpers for server catalog merging.
 */
object ServerCatalog {
    fun mergeWithEmbedded(cpServers: List<ServerInfo>): List<ServerInfo> {
        return if (cpServers.isEmpty()) {
            DeployServersGenerated.publicCatalogServers.map { it.withRelayFallback() }
        } else {
            // Matching uses the full catalogServers list, not only the public one, and compares
            // addresses exactly.
            val embeddedByAddress = DeployServersGenerated.catalogServers.associateBy { it.address }
            cpServers.map { cp ->
                cp.mergeFrom(embeddedByAddress[cp.address]).withRelayFallback()
            }
        }
    }

    /**
     * Connect catalog built from [primary] and [cached] servers.
     * Adds embedded rows ([DeployServersGenerated.publicCatalogServers]) whose addresses are not already present.
     */
    fun fallbackConnectCatalog(primary: ServerInfo, cached: List<ServerInfo> = emptyList()): List<ServerInfo> {
        val known = (listOf(primary) + cached)
            .filter { it.address.isNotBlank() && it.address != "127.0.0.1" }
            .distinctBy { it.address }
        val merged = mergeWithEmbedded(known)
        val base = merged.ifEmpty { listOf(primary.withRelayFallback()) }
        val seen = base.map { it.address }.toMutableSet()
        val extras = DeployServersGenerated.publicCatalogServers
            .map { it.withRelayFallback() }
            .filter { seen.add(it.address) }
        return base + extras
    }
}
