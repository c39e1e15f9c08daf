package world.invibe.ximera.shared

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI
import java.util.Properties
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
import stubs.controlplane.ReplacementSettings
import stubs.controlplane.startControlPlane
import stubs.desktop.SystemSettingsStandIn
import stubs.exit.startExit
import world.invibe.ximera.nowMillis
import world.invibe.ximera.shared.net.ConnectAttempt
import world.invibe.ximera.shared.net.FrozenHops
import world.invibe.ximera.shared.protocol.ServerInfo
import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import world.invibe.ximera.shared.viewmodel.VpnStatus

/** Connect and disconnect through XimeraClient against the replacement control plane and exit. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class XimeraClientTest {
    /** The catalog lists two exits: this one, and 127.0.0.4 that a test starts and freezes. */
    private val controlPlane = startControlPlane(
        "127.0.0.1",
        18080,
        ReplacementSettings(Properties().apply {
            File(ReplacementSettings.DEFAULT_FILE).reader().use(::load)
            setProperty("servers", "127.0.0.2|7443|7445|Exit A,127.0.0.4|7443|7445|Exit B")
        }),
    )
    private val exit = startExit(host = "127.0.0.2", udpPort = 7443, tcpPort = 7445)
    private val web = HttpServer.create(InetSocketAddress("127.0.0.3", 0), 0).apply {
        createContext("/") { it.sendResponseHeaders(200, 5); it.responseBody.use { body -> body.write("hello".toByteArray()) } }
        start()
    }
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
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 1080))
        val conn = URI("http://127.0.0.3:${web.address.port}/").toURL().openConnection(proxy)
        conn.connectTimeout = 5_000
        conn.readTimeout = 5_000
        return conn.getInputStream().use { it.readBytes().decodeToString() }
    }

    @Test
    fun connectsOverUdpAndStealthTcpThenDisconnects() = runBlocking {
        for (relay in listOf(false, true)) {
            VpnStateHolder.setRelayEnabled(relay)
            val client = XimeraClient(listOf(controlPlane.baseUrl), "sample-token", "127.0.0.2")
            client.start(scope)
            // No system TUN comes up here, so the client falls back to its SOCKS5 proxy.
            assertTrue(SystemSettingsStandIn.proxyEnabled)
            assertEquals("hello", pageThroughSocks())
            client.stop()
            assertFalse(SystemSettingsStandIn.proxyEnabled)
            assertFails { pageThroughSocks() }
        }
    }

    @Test
    fun frozenTunnelFailsOverToAnotherExitOrBlocksWithKillSwitch() = runBlocking {
        VpnStateHolder.setRelayEnabled(false)
        val frozenExit = startExit(host = "127.0.0.4", udpPort = 7443, tcpPort = 7445)
        val client = XimeraClient(listOf(controlPlane.baseUrl), "sample-token", "127.0.0.4")
        client.start(scope)
        assertEquals("127.0.0.4", VpnStateHolder.lastServerAddress.value)
        // The exit stalls; the client marks its hop frozen and fails over, as onTunnelFrozen does.
        frozenExit.close()
        FrozenHops.mark(ConnectAttempt(ServerInfo("127.0.0.4", 7443, "Exit B", tcpPort = 7445), false, "UDP"), nowMillis)
        tunnelFrozenFailover(client, "no inbound", scope)
        assertEquals(VpnStatus.CONNECTED, VpnStateHolder.status.value)
        assertEquals("127.0.0.2", VpnStateHolder.lastServerAddress.value)
        assertEquals("hello", pageThroughSocks())

        VpnStateHolder.setKillSwitchEnabled(true)
        tunnelFrozenFailover(client, "no inbound", scope)
        assertEquals(VpnStatus.ERROR, VpnStateHolder.status.value)
        assertTrue(SystemSettingsStandIn.killSwitchBlocking)
        assertFalse(client.failingOver)
        VpnStateHolder.setKillSwitchEnabled(false)
    }
}
