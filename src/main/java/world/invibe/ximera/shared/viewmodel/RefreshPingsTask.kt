package world.invibe.ximera.shared.viewmodel

import io.ktor.network.selector.SelectorManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import world.invibe.ximera.shared.net.ServerPingCache

internal suspend fun refreshPingsTask(
    group: List<ServerWithPing>,
    limiter: Semaphore,
    viewModel: VpnViewModel,
    relayOn: Boolean,
    selectorManager: SelectorManager,
) {
    // Only the first entry is pinged, and its result is applied to every address in the group. An
    // empty group makes first() throw.
    val sample = group.first().info
    val addresses = group.map { it.info.address }
    // The permit covers only the measurement, so cache writes and the main-thread apply never hold
    // up other pings.
    val ping = limiter.withPermit {
        try {
            val (pingHost, pingPort) = ServerPingCache.pingTarget(sample, relayOn)
            viewModel.measurePing(pingHost, pingPort, selectorManager)
        } catch (e: Exception) {
            // Real cancellation propagates; a timeout counts as no response.
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            null
        }
    }
    // A fresh result always overwrites the cached value.
    if (ping != null) {
        viewModel.pingCache.put(sample, ping, relayOn)
    } else {
        // Mark no-response only when there's no cached ping value to keep showing.
        val cached = viewModel.pingCache.get(sample, relayOn)
        if (cached?.pingMs == null) viewModel.pingCache.put(sample, null, relayOn)
    }
    // Apply the result to all addresses of the group on the main dispatcher.
    withContext(Dispatchers.Main) {
        refreshPingsApply(viewModel, addresses, ping)
    }
}
