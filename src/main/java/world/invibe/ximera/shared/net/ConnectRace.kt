package world.invibe.ximera.shared.net

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import world.invibe.ximera.shared.viewmodel.ConnectionLog

/**
 * Race+cancel for the connect path: several connect attempts run at once and
 * the first success wins, the rest are cancelled.
 */
object ConnectRace {

    /** Groups consecutive attempts at the same address that both use stealth
     *  and both have a relay; every other attempt forms a group of its own. */
    fun groups(attempts: List<ConnectAttempt>): List<List<ConnectAttempt>> {
        // Empty input gives no groups.
        if (attempts.isEmpty()) return emptyList()
        val out = ArrayList<MutableList<ConnectAttempt>>()
        for (a in attempts) {
            val last = out.lastOrNull()
            // Each attempt is compared with its group's first member only. For example,
            // stealth+relay attempts A and B at one address, then C at that address without
            // stealth, give [[A, B], [C]].
            val joinsGroup = last != null &&
                last.first().server.address == a.server.address &&
                last.first().useStealth && a.useStealth &&
                last.first().server.hasRelay() && a.server.hasRelay()
            if (joinsGroup) last.add(a) else out.add(mutableListOf(a))
        }
        return out
    }

    /**
     * Run all [blocks] concurrently; return the first success. A block that
     * succeeds after the winner hands its result to [onLose]; the remaining
     * blocks are cancelled. Throws when every raced block failed (the exception
     * carries the failure that completed the count) or when no block won within
     * [timeoutMs].
     */
    suspend fun <T> firstSuccess(
        label: String,
        timeoutMs: Long,
        onLose: (T) -> Unit,
        blocks: List<suspend () -> T>,
    ): T = coroutineScope {
        require(blocks.isNotEmpty()) { "empty race" }
        // A lone block is not launched. Its exception propagates unwrapped and onLose is never
        // called.
        if (blocks.size == 1) return@coroutineScope withTimeout(timeoutMs) { blocks[0]() }
        ConnectionLog.i("Race: $label")
        val winner = CompletableDeferred<T>()
        val failLock = Mutex()
        var failed = 0
        val jobs = blocks.map { block ->
            launch {
                try {
                    val v = block()
                    // complete() is false once a winner is set, so a late success goes to onLose.
                    if (!winner.complete(v)) onLose(v)
                } catch (e: Throwable) {
                    // cancellation is not a failure; a block's own timeout is
                    if (e is CancellationException && e !is TimeoutCancellationException) throw e
                    // The lock makes the count atomic, so exactly one failing block sees it reach
                    // blocks.size. With 3 blocks, the third failure completes winner.
                    val allFailed = failLock.withLock {
                        ++failed == blocks.size
                    }
                    if (allFailed) {
                        winner.completeExceptionally(
                            Exception("All ${blocks.size} raced attempts failed: ${e.message}", e),
                        )
                    }
                }
            }
        }
        try {
            // On failure, cancel and join the racers; a winner that completed
            // meanwhile still counts, otherwise the original error is rethrown.
            try {
                withTimeout(timeoutMs) { winner.await() }
            } catch (timeout: Throwable) {
                jobs.forEach { it.cancel() }
                // Joining lets a racer that finished during cancellation set winner before it is
                // checked.
                jobs.joinAll()
                if (winner.isCompleted) winner.await() else throw timeout
            }
        } finally {
            // Without this, coroutineScope would wait for every loser to finish.
            jobs.forEach { it.cancel() } // stop the losers
        }
    }
}
