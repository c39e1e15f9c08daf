package world.invibe.ximera.shared.vpn

/**
 * Pure detector for a tunnel where outbound traffic rises but inbound never does.
 *
 * Stateless, so the judgement needs neither a clock nor a tunnel.
 */
object TunnelInternetWatchdog {
    /**
     * Durations in milliseconds, never read inside this object; callers keep the clock so
     * isBlackhole stays pure.
     */
    const val SETTLE_MS = 6_000L

    /**
     * 4_000 ms, two seconds shorter than SETTLE_MS.
     */
    const val POST_DOH_WAIT_MS = 4_000L

    const val SUCCESS_CLEAR_MS = 2_500L

    /** Minimum outbound count before inbound is judged at all. */
    const val MIN_OUTBOUND_TO_JUDGE = 3L

    /**
     * A blackhole worth healing: we're sending, nothing's coming back, and we haven't already
     * tried healing. Everything else (no traffic to judge, inbound flowing, already
     * healed) returns false.
     */
    fun isBlackhole(outbound: Long, inboundUseful: Long, alreadyHealed: Boolean): Boolean =
        !alreadyHealed && inboundUseful <= 0L && outbound >= MIN_OUTBOUND_TO_JUDGE
}
