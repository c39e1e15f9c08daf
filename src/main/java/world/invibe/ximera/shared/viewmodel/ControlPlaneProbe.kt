package world.invibe.ximera.shared.viewmodel

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers

/**
 * Attempt a TCP connect to each URL from [VpnViewModel.controlPlaneUrls].
 * Calls `anyReachable(true)` as soon as any endpoint accepts the TCP connection;
 * otherwise `lastError` gets the most recent failure.
 */
internal class ControlPlaneProbe(
    private val viewModel: VpnViewModel,
    private val anyReachable: (Boolean) -> Unit,
    private val lastError: (String) -> Unit,
) {
    /**
     * Tries each URL in order and stops at the first TCP connect that succeeds; the finally block
     * closes the selector on that early return as well as after a full failed pass.
     */
    suspend operator fun invoke() {
        val sm = io.ktor.network.selector.SelectorManager(Dispatchers.IO)
        try {
            for (url in viewModel.controlPlaneUrls()) {
                try {
                    val stripped = url.removePrefix("http://").removePrefix("https://")
                    // With the scheme stripped, "h:8443/p" gives host "h" and port 8443; without
                    // an explicit port, https maps to 443 and anything else to 80.
                    val hostPort = stripped.split("/").first()
                    val host = hostPort.split(":").first()
                    val port = if (hostPort.contains(":")) {
                        hostPort.split(":").last().toIntOrNull() ?: 80
                    } else {
                        if (url.startsWith("https")) 443 else 80
                    }
                    val socket = io.ktor.network.sockets.aSocket(sm).tcp()
                        .connect(host, port) { socketTimeout = 3_000 }
                    socket.close()
                    anyReachable(true)
                    return
                } catch (e: Exception) {
                    // Cancellation ends the probe instead of counting as a failed endpoint.
                    if (e is CancellationException) throw e
                    // Record the most recent failure, prefixed with the
                    // exception class.
                    lastError("${e::class.simpleName}: ${e.message}")
                }
            }
        } finally {
            sm.close()
        }
    }
}
