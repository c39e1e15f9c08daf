/*
 * Checks the connection-healing code three ways: how error texts map to problem kinds, which heal
 * actions a plan keeps and how many retries it allows, and that a failure thrown after cancel()
 * ends as CANCELLED with no heal UI shown.
 */
package world.invibe.ximera.shared.vpn

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import world.invibe.ximera.shared.vpn.ConnectionProblemKind.*

class ConnectionHealPolicyTest {
    @Test
    fun firstMatchingRuleWins() {
        val p = ConnectionHealPolicy
        assertEquals(CONNECTION_LIMIT, p.classify("403 Forbidden: connection_limit"))
        assertEquals(TLS_HANDSHAKE, p.classify("TLS handshake timed out"))
        assertEquals(TCP_BLOCKED, p.classify("failed to connect: timeout"))
        // The handshake text that gave TLS_HANDSHAKE above is expected to give NO_INTERNET once
        // alreadyConnected is true.
        assertEquals(NO_INTERNET, p.classify("tls handshake", alreadyConnected = true))
        assertEquals(UNKNOWN, p.classify(null))
    }

    @Test
    fun planSkipsTogglesAlreadySetAndNeverHealsAuth() {
        val p = ConnectionHealPolicy
        val settings = HealSettings(relayEnabled = false, dohEnabled = true, fragmentationEnabled = true)
        // DoH and fragmentation are already on, so only the relay toggle should remain, with one
        // retry allowed.
        val tls = p.plan(TLS_HANDSHAKE, settings, isRu = false)
        assertEquals(listOf(HealAction.ENABLE_RELAY), tls.actions)
        assertTrue(p.shouldRetry(tls, 0))
        assertFalse(p.shouldRetry(tls, 1))
        val auth = p.plan(AUTH_INVALID, settings, isRu = true)
        assertEquals(emptyList(), auth.actions)
        assertFalse(p.shouldRetry(auth, 0))
        assertEquals("Токен не принят", auth.title)
    }

    @Test
    fun aFailureAfterTheUserCancelledIsNotShown() = runBlocking {
        val outcome = ConnectionHealer.run {
            // cancel() runs inside the block before the throw, so the failure arrives only after
            // cancelling.
            ConnectionHealer.cancel()
            throw Exception("failed to connect: timeout")
        }
        assertEquals(HealOutcome.CANCELLED, outcome)
        assertNull(VpnStateHolder.healUi.value)
    }
}
