package world.invibe.ximera.shared.net

import io.ktor.network.selector.SelectorManager

/**
 * JVM delegates straight to the Ktor connect, passing the same hook.
 */
suspend fun connectProtectedTcp(
    selector: SelectorManager,
    host: String,
    port: Int,
    timeoutMs: Long,
    onPrepare: ((Any) -> Unit)?
): ProtectedTcpConnection = connectKtorTcp(selector, host, port, onPrepare)
