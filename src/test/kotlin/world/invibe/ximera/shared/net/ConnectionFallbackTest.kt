/*
 * ConnectionFallback.buildAttempts turns the chosen exit and the catalog into an ordered list of
 * connect attempts. The test writes each attempt as its stealth flag and description, then
 * compares the whole list with the relay off and with it on.
 */
package world.invibe.ximera.shared.net

import kotlin.test.Test
import kotlin.test.assertEquals
import world.invibe.ximera.shared.protocol.ServerInfo

class ConnectionFallbackTest {
    /**
     * Exit A sets its own TCP port and a relay with its own port; B sets only an extra relay, so
     * the 443 defaults show up.
     */
    private val exit = ServerInfo("127.0.0.51", 7443, "A", tcpPort = 7445, relayAddress = "127.0.0.61", relayTcpPort = 8443)
    private val alt = ServerInfo("127.0.0.52", 7443, "B", extraRelays = listOf("127.0.0.62"))

    private fun plan(useRelay: Boolean) =
        ConnectionFallback.buildAttempts(exit, listOf(exit, alt), useRelay).map { "${it.useStealth} ${it.description}" }

    @Test
    fun relayOffTriesUdpToEachExitPort() {
        // With the relay off, each exit gets one UDP attempt on its UDP port, and exits other than
        // the chosen one carry an `alt` prefix.
        assertEquals(listOf("false UDP 127.0.0.51:7443", "false alt UDP 127.0.0.52:7443"), plan(useRelay = false))
    }

    @Test
    fun relayOnTriesStealthRelayThenDirectTcpPort() {
        assertEquals(
            listOf(
                "true stealth 127.0.0.61:8443 → 127.0.0.51:7445",
                "true stealth 127.0.0.51:7445",
                // An extra relay hop is reached on 443, then the exit directly on tcpPort ?: 443.
                "true alt stealth 127.0.0.62:443 → 127.0.0.52:443",
                "true alt stealth 127.0.0.52:443",
            ),
            plan(useRelay = true),
        )
    }
}
