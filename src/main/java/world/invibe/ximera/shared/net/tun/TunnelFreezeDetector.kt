package world.invibe.ximera.shared.net.tun

class TunnelFreezeDetector(
    private val silenceMs: Long = SILENCE_MS,
    private val staleFlows: Int = STALE_FLOWS,
) {
    private var silentResets = 0
    private var fired = false

    /**
     * Called on every tunnel-staleness reset with the current time and the
     * tunnel's last-inbound timestamp. Returns a freeze reason at most once.
     */
    fun onStaleReset(nowMs: Long, lastDownAtMs: Long): String? {
        // For example, nowMs 20_000 and lastDownAtMs 4_000 give 16_000 ms, which counts as silent
        // against the 15_000 default.
        val silentMs = nowMs - lastDownAtMs
        if (silentMs < silenceMs) {
            // Any reset with recent inbound data restarts the count, so silent resets must be
            // consecutive.
            silentResets = 0
            return null
        }
        silentResets++
        return if (!fired && silentResets >= staleFlows) {
            // Nothing clears this flag, so an instance reports at most one freeze.
            fired = true
            "$silentResets connections got no reply and nothing came back for ${silentMs / 1000}s"
        } else {
            null
        }
    }

    companion object {
        // Minimum time without inbound data before a reset counts as silent.
        const val SILENCE_MS = 15_000L

        // Consecutive silent resets needed before a freeze is reported.
        const val STALE_FLOWS = 3
    }
}
