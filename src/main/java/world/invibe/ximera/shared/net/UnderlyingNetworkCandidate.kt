package world.invibe.ximera.shared.net

/**
 * Input for [UnderlyingNetworkPick]: a network's transport and capability flags.
 * VPN networks are always excluded.
 */
data class UnderlyingNetworkCandidate(
    val id: String,
    val vpn: Boolean,
    val internet: Boolean,
    val validated: Boolean,
    val wifi: Boolean,
    val ethernet: Boolean,
    val cellular: Boolean,
)
