package world.invibe.ximera.shared.net

import dev.whyoleg.cryptography.CryptographyProvider
import dev.whyoleg.cryptography.providers.jdk.JDK
import java.net.DatagramSocket
import io.ktor.network.selector.SelectorManager
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.exit.startExit
import world.invibe.ximera.shared.crypto.CryptoManager
import world.invibe.ximera.shared.protocol.ServerInfo
import world.invibe.ximera.shared.protocol.SessionParameters

class DataPlaneClientTest {
    private val exitHost = InetAddress.getByName("127.0.0.2")

    /** A UDP port whose +1 is free too (the exit's registration API), and a TCP port. */
    private fun exitPorts(): Pair<Int, Int> {
        while (true) {
            val udp = DatagramSocket(0, exitHost).use { it.localPort }
            val ok = runCatching { ServerSocket(udp + 1, 1, exitHost).close() }.isSuccess
            if (ok) return udp to ServerSocket(0, 1, exitHost).use { it.localPort }
        }
    }

    private suspend fun session(udpPort: Int, tcpPort: Int): Pair<SessionParameters, CryptoManager> {
        val params = SessionParameters(
            sessionId = "test",
            connId = Random.nextInt(1, Int.MAX_VALUE / 2),
            masterSecret = Random.nextBytes(32),
            server = ServerInfo("127.0.0.2", udpPort, "test", tcpPort = tcpPort),
        )
        return params to CryptoManager(params).apply { deriveKeys() }
    }

    @Test
    fun packetUnderOtherKeysOrWithBrokenTagIsRefused() = runBlocking {
        val (params, crypto) = session(7443, 7445)
        val (_, other) = session(7443, 7445)
        // The receiver's own provider, as on the exit: a pool that has not seen this key and nonce.
        val receiver = CryptoManager(params, CryptographyProvider.JDK()).apply { deriveKeys() }
        val packet = crypto.encryptPacket("data".encodeToByteArray(), 1000)
        assertNull(other.decryptPacket(packet))
        // The length tag still holds; only the AEAD tag at the end is broken.
        packet[packet.size - 1] = (packet.last() + 1).toByte()
        assertNull(receiver.decryptPacket(packet))
    }

    @Test
    fun stealthHandshakeForUnregisteredSessionIsRejected() = runBlocking {
        val (udpPort, tcpPort) = exitPorts()
        startExit("127.0.0.2", udpPort, tcpPort).use {
            val (params, crypto) = session(udpPort, tcpPort)
            val client = DataPlaneClient(params, crypto, true, "exit.example.com") { }
            val error = assertFailsWith<Exception> { client.start() }
            // Rejected, so a client holding a ticket registers the session and retries.
            assertTrue(StealthHandshake.isHandshakeRejected(error), error.message)
            client.close()
        }
    }

    @Test
    fun tcpConnectGivesUpAtItsTimeout() = runBlocking {
        ServerSocket(0, 1, exitHost).use { server ->
            // Connections that are never accepted fill the listener's queue; the kernel then drops
            // further SYNs, and a connect waits for an answer that does not come.
            val held = mutableListOf<Socket>()
            while (runCatching { held += Socket().apply { connect(InetSocketAddress(exitHost, server.localPort), 300) } }.isSuccess) Unit
            val selector = SelectorManager(Dispatchers.IO)
            val started = System.currentTimeMillis()
            assertFailsWith<TimeoutCancellationException> {
                withTimeout(5_000) { connectProtectedTcp(selector, "127.0.0.2", server.localPort, 500, null) }
            }
            assertTrue(System.currentTimeMillis() - started < 3_000)
            selector.close()
            held.forEach { it.close() }
        }
    }
}
