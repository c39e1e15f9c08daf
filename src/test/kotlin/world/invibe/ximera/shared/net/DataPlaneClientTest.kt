package world.invibe.ximera.shared.net

import dev.whyoleg.cryptography.CryptographyProvider
import dev.whyoleg.cryptography.providers.jdk.JDK
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import stubs.exit.startExit
import world.invibe.ximera.shared.crypto.CryptoManager
import world.invibe.ximera.shared.protocol.ServerInfo
import world.invibe.ximera.shared.protocol.SessionParameters

class DataPlaneClientTest {
    private val exitHost = InetAddress.getByName("127.0.0.2")

    /** A loopback server that answers each connection's first line with "echo:" and that line. */
    private val echo = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { server ->
        thread(isDaemon = true) {
            while (true) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    s.use {
                        // A line, since with fragmentation on the first chunk arrives in two parts.
                        val line = it.getInputStream().bufferedReader().readLine()
                        it.getOutputStream().write("echo:$line\n".encodeToByteArray())
                    }
                }
            }
        }
    }

    /** A UDP port whose +1 is free too (the exit's registration API), and a TCP port. */
    private fun exitPorts(): Pair<Int, Int> {
        while (true) {
            val udp = DatagramSocket(0, exitHost).use { it.localPort }
            val ok = runCatching { ServerSocket(udp + 1, 1, exitHost).close() }.isSuccess
            if (ok) return udp to ServerSocket(0, 1, exitHost).use { it.localPort }
        }
    }

    /** A socket to the echo server through the SOCKS5 proxy; the listener binds in the background. */
    private fun socksConnect(socksPort: Int): Socket {
        repeat(50) {
            runCatching {
                return Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort)))
                    .apply { connect(InetSocketAddress("127.0.0.1", echo.localPort)) }
            }
            Thread.sleep(100)
        }
        error("SOCKS5 server did not come up")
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

    /** Registers a session with the exit, connects, probes, and echoes a line through a connId stream. */
    private fun echoThroughExit(stealth: Boolean) = runBlocking {
        val (udpPort, tcpPort) = exitPorts()
        startExit("127.0.0.2", udpPort, tcpPort).use {
            val (params, crypto) = session(udpPort, tcpPort)
            assertTrue(DataPlaneSessionRegistrar.register(params, crypto))
            val client = DataPlaneClient(params, crypto, stealth, "exit.example.com") { }
            client.start()
            client.requireWorkingExitTcp("test")
            val reply = CompletableDeferred<ByteArray>()
            val loop = launch { client.receiveLoop { id, data -> if (id == 1000) reply.complete(data) } }
            val header = byteArrayOf(1, (echo.localPort shr 8).toByte(), echo.localPort.toByte(), 127, 0, 0, 1)
            client.send(header + "hello\n".encodeToByteArray(), 1000, isFirst = true, headerLen = header.size)
            assertEquals("echo:hello\n", withTimeout(5_000) { reply.await() }.decodeToString())
            loop.cancel()
            client.close()
        }
    }

    @Test
    fun udpDataPlaneReachesLoopbackServerThroughExit() = echoThroughExit(stealth = false)

    @Test
    fun stealthTcpDataPlaneReachesLoopbackServerThroughExit() = echoThroughExit(stealth = true)

    @Test
    fun socksConnectThroughTunnelReturnsServerReply() = runBlocking {
        val (udpPort, tcpPort) = exitPorts()
        startExit("127.0.0.2", udpPort, tcpPort).use {
            val (params, crypto) = session(udpPort, tcpPort)
            assertTrue(DataPlaneSessionRegistrar.register(params, crypto))
            val client = DataPlaneClient(params, crypto, false, null) { }
            client.start()
            val socksPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
            val socks = Socks5Server(client, socksPort)
            val job = socks.start(this, startReceiveLoop = true)
            val answer = withContext(Dispatchers.IO) {
                socksConnect(socksPort).use { s ->
                    s.getOutputStream().write("via socks\n".encodeToByteArray())
                    s.getInputStream().bufferedReader().readLine()
                }
            }
            assertEquals("echo:via socks", answer)
            job.cancel()
            socks.stop()
            client.close()
        }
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
}
