package world.invibe.ximera.shared.net.tun

import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.desktop.SystemSettingsStandIn
import world.invibe.ximera.shared.XimeraClient
import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import world.invibe.ximera.shared.vpn.TunnelInternetWatchdog

/**
 * The client side of [SystemTunnelTest], run in the client's network namespace: it connects as
 * the app does and reports on standard output, in lines that start with `@`, what came back.
 *  - `tunnel`: the page by name through the tunnel, whether a download through it is counted whole
 *    in the session's traffic, then, once the test has frozen exit B (a line on standard input),
 *    the page again after the tunnel fails over.
 *  - `dead`: requests that nothing answers while the tunnel is judged, then the page through the
 *    SOCKS5 proxy that replaces it.
 *  - `stop`: the same requests, and a stop while the tunnel is judged; then whether the system
 *    proxy is on.
 */
fun main(args: Array<String>): Unit = runBlocking {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val client = XimeraClient(listOf(SystemTunnelTest.CONTROL_PLANE), "sample-token", SystemTunnelTest.EXIT_B)
    when (args[0]) {
        "tunnel" -> {
            client.start(scope)
            println("@PAGE ${fetch("http://${SystemTunnelTest.PAGE_NAME}:8000/")}")
            VpnStateHolder.flushSessionTraffic()
            val before = VpnStateHolder.sessionBytesDown.value
            val size = fetch("http://${SystemTunnelTest.PAGE_ADDR}:8000/big").length
            VpnStateHolder.flushSessionTraffic()
            println("@COUNTED $size ${VpnStateHolder.sessionBytesDown.value - before >= size}")
            println("@FREEZE")
            readLine()
            // Connections that get no reply are what the tunnel counts as frozen.
            repeat(3) { scope.launch { runCatching { fetch("http://${SystemTunnelTest.PAGE_ADDR}:8000/", 40_000) } } }
            withTimeout(60_000) { while (VpnStateHolder.lastServerAddress.value != SystemTunnelTest.EXIT_A) delay(200) }
            delay(1_000)
            println("@FAILOVER ${VpnStateHolder.lastServerAddress.value} ${fetch("http://${SystemTunnelTest.PAGE_NAME}:8000/")}")
        }
        "dead" -> {
            val heal = mutableListOf<String>()
            scope.launch { VpnStateHolder.healUi.collect { ui -> ui?.let { heal += it.headline } } }
            val noise = unanswered(scope)
            client.start(scope)
            noise.cancel()
            println("@HEAL ${heal.distinct().joinToString("|")}")
            println("@PROXY ${SystemSettingsStandIn.proxyEnabled} ${fetch("http://${SystemTunnelTest.PAGE_ADDR}:8000/", proxy = true)}")
        }
        "stop" -> {
            val noise = List(3) { unanswered(scope) }
            val start = scope.launch { client.start(scope) }
            // Stopped once the tunnel has sent enough to be judged, well before its 6 s wait ends.
            withTimeout(60_000) {
                while ((client.systemTun?.outboundPacketCount() ?: 0) < TunnelInternetWatchdog.MIN_OUTBOUND_TO_JUDGE) delay(50)
            }
            client.stop()
            start.join()
            noise.forEach { it.cancel() }
            println("@PROXY ${SystemSettingsStandIn.proxyEnabled}")
        }
    }
    client.stop()
    exitProcess(0)
}

/** Requests, one after another, to an address behind the exit where nothing answers. */
private fun unanswered(scope: CoroutineScope): Job = scope.launch {
    while (isActive) {
        runCatching { fetch("http://198.18.3.3:8000/", 500) }
        delay(200)
    }
}

private fun fetch(url: String, timeoutMs: Int = 10_000, proxy: Boolean = false): String {
    val via = if (proxy) Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 1080)) else Proxy.NO_PROXY
    val conn = URI(url).toURL().openConnection(via)
    conn.connectTimeout = timeoutMs
    conn.readTimeout = timeoutMs
    return conn.getInputStream().use { it.readBytes().decodeToString().trim() }
}
