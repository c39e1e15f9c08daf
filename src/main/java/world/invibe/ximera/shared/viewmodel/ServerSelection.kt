package world.invibe.ximera.shared.viewmodel

/**
 * Whether changing the selected server to [nextAddress] should trigger a
 * reconnect.
 *
 * Only an active session (connected or connecting) is reconnected, and only
 * when [nextAddress] differs from [previousAddress]. When nothing is targeted
 * yet ([previousAddress] null/blank) an active session always reconnects.
 */
fun shouldReconnectOnServerChange(
    previousAddress: String?,
    nextAddress: String,
    status: VpnStatus,
): Boolean {
    if (status != VpnStatus.CONNECTED && status != VpnStatus.CONNECTING) return false
    // A null or blank previous address counts as a change, so an active session reconnects.
    if (previousAddress.isNullOrBlank()) return true
    // This is an exact string comparison, so a difference in case or whitespace also triggers a
    // reconnect.
    return previousAddress != nextAddress
}

/**
 * Picks the location to highlight as "recommended": ONLINE nodes first, then
 * PINGING, then OFFLINE; within a status the lowest ping wins (unknown ping
 * sorts last). Ties are broken by lighter load, then by address order, so the
 * result is deterministic.
 */
fun pickBestLocation(servers: List<ServerWithPing>): ServerWithPing? {
    if (servers.isEmpty()) return null
    // `compareBy` is ascending, so a smaller key sorts earlier.
    return servers.minWithOrNull(
        compareBy<ServerWithPing>(
            {
                when (it.status) {
                    ServerReachabilityStatus.ONLINE -> 0
                    ServerReachabilityStatus.PINGING -> 1
                    ServerReachabilityStatus.OFFLINE -> 2
                }
            },
            { it.ping ?: Long.MAX_VALUE },
            { it.info.currentLoad },
            { it.info.address },
        )
    )
}
