package world.invibe.ximera.shared

import world.invibe.ximera.shared.net.EndpointDirectory

/**
 * Per-exit settings from the build-time lists ([DeployServersGenerated]): stealth SNI labels,
 * relays and control-plane URLs.
 */
object Config {
    /** Domains the stealth SNI label is joined with when the control plane gives none. */
    val DEFAULT_SNI_DOMAINS: List<String> get() = DeployServersGenerated.list("defaultSniDomains")

    /** The self-SNI label of the exit at [address], or null when it has none. */
    fun sniLabelForServer(address: String): String? = DeployServersGenerated.map("sniLabels")[address.trim()]

    /** The relay host in front of the exit at [address], or null for a direct exit. */
    fun relayForServer(address: String): String? = DeployServersGenerated.map("relays")[address.trim()]

    /** The relay's TCP port, or null to use the exit's TCP port. */
    fun relayTcpPortForServer(address: String): Int? =
        DeployServersGenerated.map("relayTcpPorts")[address.trim()]?.toIntOrNull()

    /** Further relay hosts for the exit at [address], `;`-separated in the settings. */
    fun extraRelaysForServer(address: String): List<String> =
        DeployServersGenerated.map("extraRelays")[address.trim()]
            ?.split(';')?.map { it.trim() }?.filter { it.isNotEmpty() }
            .orEmpty()

    /**
     * Control-plane URLs for authenticating against the exit at [address]: its own control plane
     * first, then every other known one.
     */
    fun controlPlaneUrlsForServer(address: String): List<String> {
        val own = EndpointDirectory.shared.controlPlaneUrlFor(address)
        val all = EndpointDirectory.shared.urls()
        return listOfNotNull(own) + all.filter { it != own }
    }
}
