/*
 * Feeds TunnelFreezeDetector a series of stale resets with chosen times of the last inbound data.
 * It checks that a report comes only on the third consecutive reset that follows a full SILENCE_MS
 * of silence.
 */
package world.invibe.ximera.shared.net.tun

import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class TunnelFreezeDetectorTest {
    @Test
    fun firesOnceAfterThreeConsecutiveSilentResets() {
        val d = TunnelFreezeDetector()
        val lastDown = 1_000L
        val silent = lastDown + TunnelFreezeDetector.SILENCE_MS
        assertNull(d.onStaleReset(silent, lastDown))
        assertNull(d.onStaleReset(silent, lastDown))
        // Inbound data in between restarts the count.
        assertNull(d.onStaleReset(silent, silent - 1))
        assertNull(d.onStaleReset(silent, lastDown))
        assertNull(d.onStaleReset(silent, lastDown))
        // The third silent reset after the restart reports; the following one does not, so it
        // reports once per run.
        assertNotNull(d.onStaleReset(silent, lastDown))
        assertNull(d.onStaleReset(silent, lastDown))
    }
}
