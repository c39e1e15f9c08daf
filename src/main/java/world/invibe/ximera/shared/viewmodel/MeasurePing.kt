/*
 * Times one TCP connect to a host and port, bounded by the ping cache's connect timeout.
 */
package world.invibe.ximera.shared.viewmodel

import io.ktor.network.selector.SelectorManager
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import world.invibe.ximera.shared.net.ServerPingCache

// Returns the TCP connect time in milliseconds, or null on failure or timeout.
internal suspend fun measurePing(
    selectorManager: SelectorManager,
    host: String,
    port: Int,
): Long? {
    return try {
        // Elapsed time is read after close, so the result includes closing the socket as well as
        // connecting.
        val mark = TimeSource.Monotonic.markNow()
        val socket = withTimeout(ServerPingCache.CONNECT_TIMEOUT_MS) {
            measurePingSocket(selectorManager, host, port)
        }
        socket.close()
        mark.elapsedNow().inWholeMilliseconds
    } catch (e: Exception) {
        // Outside cancellation is rethrown so the coroutine still stops; a withTimeout expiry is
        // caught and reported as null.
        if (e is CancellationException && e !is TimeoutCancellationException) throw e
        null
    }
}
