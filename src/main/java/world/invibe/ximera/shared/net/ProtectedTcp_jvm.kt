package world.invibe.ximera.shared.net

import io.ktor.network.selector.SelectorManager
import kotlinx.coroutines.withTimeout

/**
 * JVM delegates to the Ktor connect, passing the same hook, within [timeoutMs].
 */
suspend fun connectProtectedTcp(
    selector: SelectorManager,
    host: String,
    port: Int,
    timeoutMs: Long,
    onPrepare: ((Any) -> Unit)?
): ProtectedTcpConnection = withTimeout(timeoutMs) { connectKtorTcp(selector, host, port, onPrepare) }
