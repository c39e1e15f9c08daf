package world.invibe.ximera.shared

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.TestInstance
import stubs.controlplane.startControlPlane
import stubs.desktop.SystemSettingsStandIn
import stubs.exit.startExit
import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import world.invibe.ximera.shared.viewmodel.VpnStatus

/** Connect and disconnect through XimeraClient against the replacement control plane and exit. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class XimeraClientTest {
    private val controlPlane = startControlPlane("127.0.0.1", 18080)
    private val exit = startExit(host = "127.0.0.2", udpPort = 7443, tcpPort = 7445)
    /**
     * Binds an ephemeral port; pageThroughSocks reads the port back from `web.address`.
     */
    private val web = HttpServer.create(InetSocketAddress("127.0.0.3", 0), 0).apply {
        // `/` answers with the 5-byte body `hello`.
        createContext("/") { it.sendResponseHeaders(200, 5); it.responseBody.use { body -> body.write("hello".toByteArray()) } }
        // A length of 0 means a chunked response; 256 writes of 64 KiB give 16 MiB, far more than
        // a client that never reads will take in.
        createContext("/big") { it.sendResponseHeaders(200, 0); it.responseBody.use { body -> repeat(256) { body.write(ByteArray(65536)) } } }
        start()
    }
    /**
     * SupervisorJob keeps a failed client coroutine from cancelling the scope's other children.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @BeforeEach
    fun noKillSwitch() = VpnStateHolder.setKillSwitchEnabled(false)

    @AfterAll
    fun close() {
        scope.cancel()
        web.stop(0)
        exit.close()
        controlPlane.close()
    }

    private fun pageThroughSocks(): String {
        // The client's local SOCKS5 proxy; a fetch through it only works while a client is
        // running.
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 1080))
        val conn = URI("http://127.0.0.3:${web.address.port}/").toURL().openConnection(proxy)
        // The 5 s timeouts make a dead proxy fail the call instead of hanging the test.
        conn.connectTimeout = 5_000
        conn.readTimeout = 5_000
        return conn.getInputStream().use { it.readBytes().decodeToString() }
    }

    @Test
    fun connectsOverUdpAndStealthTcpThenDisconnects() = runBlocking {
        // UDP first, then with the relay on the stealth TCP path; each round builds a fresh
        // client.
        for (relay in listOf(false, true)) {
            VpnStateHolder.setRelayEnabled(relay)
            val client = XimeraClient(listOf(controlPlane.baseUrl), "sample-token")
            client.start(scope)
            // No system TUN comes up here, so the client falls back to its SOCKS5 proxy.
            assertTrue(SystemSettingsStandIn.proxyEnabled)
            assertEquals("hello", pageThroughSocks())
            client.stop()
            assertFalse(SystemSettingsStandIn.proxyEnabled)
            // After stop the proxy port is closed, so the same fetch has to fail.
            assertFails { pageThroughSocks() }
        }
    }

    /** A SOCKS client that leaves with data still queued for it does not hold up the next one. */
    @Test
    fun aSocksClientThatLeavesUnreadDoesNotStopTheProxy() = runBlocking {
        VpnStateHolder.setRelayEnabled(true)
        val client = XimeraClient(listOf(controlPlane.baseUrl), "sample-token")
        client.start(scope)
        try {
            Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 1080))).use { slow ->
                slow.connect(InetSocketAddress("127.0.0.3", web.address.port))
                // Asks for the 16 MiB page and then reads nothing of it.
                slow.getOutputStream().write("GET /big HTTP/1.0\r\n\r\n".toByteArray())
                // Long enough for the app's queue toward the client, which reads nothing, to fill.
                Thread.sleep(2_000)
            }
            // A fresh connection is still served after the silent one has closed.
            assertEquals("hello", pageThroughSocks())
        } finally {
            // Stopped in finally so the proxy port is free for the next test even when the
            // assertion fails.
            client.stop()
        }
    }

    /** Failing over to another exit goes through the system tunnel (SystemTunnelTest); with the kill switch on, it blocks. */
    @Test
    fun frozenTunnelBlocksWithKillSwitch() = runBlocking {
        VpnStateHolder.setRelayEnabled(false)
        val client = XimeraClient(listOf(controlPlane.baseUrl), "sample-token")
        client.start(scope)
        // Turned on after start, so the kill switch takes effect in the failover rather than in
        // the connect.
        VpnStateHolder.setKillSwitchEnabled(true)
        tunnelFrozenFailover(client, "no inbound", scope)
        // With the kill switch on, the failover ends in ERROR with traffic blocked, and the
        // failingOver flag is cleared again.
        assertEquals(VpnStatus.ERROR, VpnStateHolder.status.value)
        assertTrue(SystemSettingsStandIn.killSwitchBlocking)
        assertFalse(client.failingOver)
        VpnStateHolder.setKillSwitchEnabled(false)
    }
}
