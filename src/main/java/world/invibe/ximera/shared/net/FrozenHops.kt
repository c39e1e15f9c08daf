package world.invibe.ximera.shared.net

/**
 * Remembers hops that were marked as failed, so that reconnect attempts can
 * move on to other hops.
 *
 * [mark] freezes a hop; [skipFrozen] prunes live-frozen hops from an attempt
 * list. A freeze expires after [TTL_MS], giving the hop a fresh chance, and a
 * fully-frozen list degrades to unfiltered so there is always something to try.
 *
 * Process-memory only: nothing is persisted.
 */
object FrozenHops {

    /**
     * 30 minutes, i.e. 1_800_000 ms.
     */
    const val TTL_MS = 30 * 60 * 1000L

    // hop key -> time in ms when the hop was marked. Reference-swapped, and written only under
    // this object's lock, so a prune in skipFrozen cannot drop a mark made meanwhile.
    @Volatile
    private var frozenAt: Map<String, Long> = emptyMap()

    /** Identity of the hop an attempt uses: stealth mode, connect endpoint and server address. */
    fun key(attempt: ConnectAttempt): String = buildString {
        append(attempt.useStealth)
        append('|')
        append(attempt.server.resolvedConnectAddress())
        append(':')
        append(attempt.server.resolvedConnectTcpPort())
        append('|')
        // Servers sharing one host:port must not freeze each other.
        append(attempt.server.address)
    }

    /** Freeze this attempt's hop as of [nowMs]. */
    @Synchronized
    fun mark(attempt: ConnectAttempt, nowMs: Long) {
        // Re-marking a hop overwrites its time and restarts the freeze.
        frozenAt = frozenAt + (key(attempt) to nowMs)
    }

    /**
     * Drop live-frozen hops from [attempts]. Expired freezes are pruned and
     * restored to the pool. If everything would be frozen, the original list
     * is returned untouched.
     */
    @Synchronized
    fun skipFrozen(attempts: List<ConnectAttempt>, nowMs: Long): List<ConnectAttempt> {
        // A hop marked at t stays frozen while now - t < TTL_MS, e.g. marked at 0 it is still live
        // at 1_799_999 and expired at 1_800_000.
        val live = frozenAt.filterValues { nowMs - it < TTL_MS }
        // Writes back only when an entry expired, so a pass with nothing stale leaves the map
        // reference alone.
        if (live.size != frozenAt.size) frozenAt = live
        if (live.isEmpty()) return attempts
        val pruned = attempts.filterNot { key(it) in live }
        return pruned.ifEmpty { attempts }
    }

    internal fun clear() { frozenAt = emptyMap() }
}
