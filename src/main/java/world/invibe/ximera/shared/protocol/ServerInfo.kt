/*
 * Describes one server and works out where to connect, going through a relay whenever the relay
 * address is non-blank. mergeFrom lays routing fields from a matching catalog entry over this one,
 * then withRelayFallback fills gaps from Config lookups keyed by the exit address.
 */
package world.invibe.ximera.shared.protocol

import kotlinx.serialization.Serializable
import world.invibe.ximera.shared.Config

@Serializable
data class ServerInfo(
    val address: String,
    val port: Int,
    val location: String,
    val tcpPort: Int? = null,
    val currentLoad: Int = 0,
    val relayAddress: String? = null,
    val relayTcpPort: Int? = null,
    val controlPlaneUrl: String? = null,
    val extraRelays: List<String> = emptyList(),
) {
    fun resolvedTcpPort(): Int = tcpPort ?: 443
    /**
     * Port 8081 gives 8082, and a port of zero or below also falls back to 8082.
     */
    fun resolvedApiPort(): Int = if (port > 0) port + 1 else 8082
    fun resolvedConnectAddress(): String = relayAddress?.takeIf { it.isNotBlank() } ?: address
    /**
     * With a relay set but no relayTcpPort and no tcpPort, the result is 443.
     */
    fun resolvedConnectTcpPort(): Int = if (hasRelay()) (relayTcpPort ?: resolvedTcpPort()) else resolvedTcpPort()
    fun hasRelay(): Boolean = !relayAddress.isNullOrBlank()

    /** Servers reached through a relay skip the direct TCP probe of the exit. */
    fun skipsExitTcpProbe(): Boolean = hasRelay()

    /**
     * Clearing both relay fields makes hasRelay false, so the connect address and port become the
     * exit's own.
     */
    fun forDirectConnect(): ServerInfo = copy(relayAddress = null, relayTcpPort = null)

    fun connectEndpointLabel(): String =
        if (hasRelay()) {
            "${resolvedConnectAddress()}:${resolvedConnectTcpPort()} → $address:${resolvedTcpPort()}"
        } else {
            "$address:${resolvedTcpPort()}"
        }

    fun withRelayFallback(): ServerInfo {
        val mergedExtras = extraRelays.ifEmpty { Config.extraRelaysForServer(address) }
        // Only copies when Config supplied extras, and only if the list was empty.
        val relayed = if (mergedExtras != extraRelays) copy(extraRelays = mergedExtras) else this
        if (relayed.hasRelay()) return relayed
        // A relay already present is never replaced; the Config relay port applies only when
        // relayTcpPort is null.
        val relay = Config.relayForServer(address) ?: return relayed
        return relayed.copy(
            relayAddress = relay,
            relayTcpPort = relayed.relayTcpPort ?: Config.relayTcpPortForServer(address),
        )
    }

    /** Prefers the catalog's routing fields when the catalog entry is for the same address. */
    fun mergeFrom(catalogEntry: ServerInfo?): ServerInfo {
        // A null or mismatched catalog entry is ignored.
        if (catalogEntry == null || catalogEntry.address != address) {
            return withRelayFallback()
        }
        val mergedRelay = catalogEntry.relayAddress ?: relayAddress
        val mergedRelayTcp = catalogEntry.relayTcpPort ?: relayTcpPort
        val mergedTcp = catalogEntry.tcpPort ?: tcpPort
        val mergedLocation = catalogEntry.location.ifBlank { location }
        // Unlike the routing fields, this one keeps its own controlPlaneUrl over the catalog's.
        val mergedControlPlane = controlPlaneUrl ?: catalogEntry.controlPlaneUrl
        val mergedExtras = extraRelays.ifEmpty { catalogEntry.extraRelays }
        return copy(
            tcpPort = mergedTcp,
            relayAddress = mergedRelay,
            relayTcpPort = mergedRelayTcp,
            location = mergedLocation,
            controlPlaneUrl = mergedControlPlane,
            extraRelays = mergedExtras,
        ).withRelayFallback()
    }
}
