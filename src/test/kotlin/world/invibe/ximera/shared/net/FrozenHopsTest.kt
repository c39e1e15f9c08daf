/*
 * FrozenHops holds its marks in shared state, so the test clears it before and after. A mark hides
 * an attempt until its TTL has passed, and skipping never leaves the plan empty.
 */
package world.invibe.ximera.shared.net

import kotlin.test.Test
import kotlin.test.assertEquals
import world.invibe.ximera.shared.protocol.ServerInfo

class FrozenHopsTest {
    @Test
    fun frozenHopIsSkippedUntilTtlAndNeverEmptiesThePlan() {
        FrozenHops.clear()
        val a = ConnectAttempt(ServerInfo("127.0.0.51", 7443, "A"), false, "a")
        val b = ConnectAttempt(ServerInfo("127.0.0.52", 7443, "B"), false, "b")
        FrozenHops.mark(a, nowMs = 1_000)
        // One millisecond before the TTL ends, a is still skipped.
        assertEquals(listOf(b), FrozenHops.skipFrozen(listOf(a, b), 1_000 + FrozenHops.TTL_MS - 1))
        // Skipping a would leave no attempts, so the list comes back unchanged.
        assertEquals(listOf(a), FrozenHops.skipFrozen(listOf(a), 2_000))
        // At exactly mark time + TTL the mark has expired and a is back.
        assertEquals(listOf(a, b), FrozenHops.skipFrozen(listOf(a, b), 1_000 + FrozenHops.TTL_MS))
        FrozenHops.clear()
    }
}
