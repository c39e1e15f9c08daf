/*
 * Measures pings for every server group at once, starting one async task per map entry and
 * ignoring the keys, then waits for all of them. All tasks share one selector manager and one
 * semaphore.
 */
package world.invibe.ximera.shared.viewmodel

import io.ktor.network.selector.SelectorManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import world.invibe.ximera.shared.net.ServerPingCache

internal suspend fun CoroutineScope.refreshPingsGroups(
    toMeasure: Map<String, List<ServerWithPing>>,
    viewModel: VpnViewModel,
    relayOn: Boolean,
): List<Unit> {
    // One selector serves every group's ping; it is closed below.
    val selectorManager = SelectorManager(Dispatchers.IO)
    val limiter = Semaphore(ServerPingCache.MAX_CONCURRENT_PINGS) // at most 6 pings in flight
    return try {
        toMeasure.entries.map { (_, group) ->
            async {
                refreshPingsTask(group, limiter, viewModel, relayOn, selectorManager)
            }
        }.awaitAll()
    } finally {
        // Runs even when a task throws or the scope is cancelled, so the selector is always
        // released.
        selectorManager.close()
    }
}
