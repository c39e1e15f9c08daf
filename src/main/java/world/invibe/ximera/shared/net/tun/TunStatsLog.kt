package world.invibe.ximera.shared.net.tun

object TunStatsLog {
    data class Totals(
        val upBytes: Long = 0,
        val downBytes: Long = 0,
        val tcpOpened: Int = 0,
        val tcpRefused: Int = 0,
        val tcpResentBytes: Long = 0,
        val tunDrops: Int = 0,
        val sendWaitMs: Long = 0,
        val decryptFailures: Int = 0,
        val tcpFakes: Int = 0,
    )

    /** Rendered result of one interval's delta. */
    data class Line(val text: String, val warn: Boolean)

    const val INTERVAL_MS: Long = 30_000L

    /**
     * Rendered line for the interval since [prev]. Null when the tunnel did nothing in the interval — no traffic,
     * no new or refused connections, no resends, no drops, no decrypt failures and no fakes. `warn` is true whenever
     * a failure counter moved (NAT exhaustion, TUN write drops or decrypt failures).
     */
    fun line(prev: Totals, now: Totals, elapsedMs: Long, openFlows: Int, isFinal: Boolean = false, maxSendWaitMs: Long = 0): Line? {
        // Each delta assumes the totals are cumulative, so now is never below prev.
        val up = now.upBytes - prev.upBytes
        val down = now.downBytes - prev.downBytes
        val opened = now.tcpOpened - prev.tcpOpened
        val refused = now.tcpRefused - prev.tcpRefused
        val resent = now.tcpResentBytes - prev.tcpResentBytes
        val drops = now.tunDrops - prev.tunDrops
        val sendWait = now.sendWaitMs - prev.sendWaitMs
        val undecrypted = now.decryptFailures - prev.decryptFailures
        val fakes = now.tcpFakes - prev.tcpFakes
        // Send wait is left out of this check, so an interval whose only change is send wait still
        // yields null.
        if (up == 0L && down == 0L && opened == 0 && refused == 0 && resent == 0L && drops == 0 && undecrypted == 0 && fakes == 0) {
            return null
        }
        // warn is derived from this same list, so adding a problem here also raises the warning
        // flag.
        val problems = buildList {
            if (refused > 0) add("NAT table full")
            if (drops > 0) add("TUN writes failed")
            if (undecrypted > 0) add("tunnel records lost")
        }
        val text = buildString {
            // Rounds to the nearest second, e.g. 29_500 ms gives 30s and 29_499 ms gives 29s.
            append("TUN stats ").append((elapsedMs + 500) / 1000).append('s')
            if (isFinal) append(" (final)")
            append(": up ").append(kb(up)).append(" KB, down ").append(kb(down)).append(" KB")
            append(", tcp new ").append(opened).append(" open ").append(openFlows)
            append(" refused ").append(refused)
            append(" resent ").append(kb(resent)).append(" KB")
            // Unlike the other counters, fakes appear only when nonzero.
            if (fakes > 0) append(" fakes ").append(fakes)
            append(", tun drops ").append(drops)
            append(", send wait ").append(sendWait).append(" ms (max ").append(maxSendWaitMs).append(" ms)")
            append(", decrypt fails ").append(undecrypted)
            if (problems.isNotEmpty()) append(" — ").append(problems.joinToString("; "))
        }
        return Line(text, warn = problems.isNotEmpty())
    }

    /**
     * Rounds up to whole KB: 0 gives 0, 1 and 1024 give 1, and 1025 gives 2.
     */
    private fun kb(bytes: Long) = (bytes + 1023) / 1024
}
