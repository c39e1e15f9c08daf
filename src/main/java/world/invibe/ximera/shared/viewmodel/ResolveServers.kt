/*
 * Resolves every server's display location concurrently, one async child per server.
 */
package world.invibe.ximera.shared.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import world.invibe.ximera.shared.protocol.ServerInfo

internal suspend fun CoroutineScope.resolveServers(servers: List<ServerInfo>): List<ServerInfo> {
    // awaitAll keeps input order and throws if any resolution fails.
    return servers.map { server ->
        async { resolveServer(server) }
    }.awaitAll()
}
