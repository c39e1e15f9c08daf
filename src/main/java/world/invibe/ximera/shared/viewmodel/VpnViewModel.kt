package world.invibe.ximera.shared.viewmodel

import world.invibe.ximera.shared.net.PingCacheEntry
import world.invibe.ximera.shared.protocol.ServerInfo

internal fun hydrateServerPing(
    info: ServerInfo,
    previous: ServerWithPing?,
    cached: PingCacheEntry?,
): ServerWithPing {
    // A previous ping wins over the cache, and a null previous ping falls back to it. E.g.
    // previous null and cached 120 gives 120 and ONLINE.
    val ping = previous?.ping ?: cached?.pingMs
    return ServerWithPing(
        info = info,
        ping = ping,
        reachabilityStatus =
            when {
                ping != null -> ServerReachabilityStatus.ONLINE
                // No ping after a finished attempt means OFFLINE. Before any attempt the server
                // stays PINGING.
                previous?.hasPingResult == true || cached != null ->
                    ServerReachabilityStatus.OFFLINE
                else -> ServerReachabilityStatus.PINGING
            },
        hasPingResult = previous?.hasPingResult == true || cached != null,
    )
}

internal fun shouldAttemptAutoConnect(
    pendingElevation: Boolean,
    autoConnect: Boolean,
    backgroundService: Boolean,
): Boolean = pendingElevation || autoConnect || backgroundService
