package world.invibe.ximera.shared.net

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeoutOrNull

import world.invibe.ximera.shared.protocol.SniDomain
import world.invibe.ximera.shared.viewmodel.ConnectionLog

/**
 * Dynamic stealth-SNI list.
 *
 * Two layers: an in-memory list for the running process (instant, no IO)
 * and a [store] snapshot so a cold start knows the last fetched domains
 * before a [refresh] lands. The hardcoded [StealthSni] list is only the
 * floor under both.
 *
 * The live list is a single reference swapped wholesale by [update];
 * readers see either the old or the new list.
 */
class SniDomainCache(private val store: SniDomainStore) {
    // null = not fetched yet this process.
    private var live: List<SniDomain>? = null

    /**
     * The zones to rotate across right now, as protocol [SniDomain]s.
     * Priority:
     *  1. this process's fetch ([live]),
     *  2. the persisted snapshot,
     *  3. the hardcoded [StealthSni.defaultDomains].
     */
    fun current(): List<SniDomain> {
        // A fetched empty list falls back to the hardcoded defaults, never to the persisted
        // snapshot.
        live?.let { return if (it.isEmpty()) StealthSni.defaultDomains() else it }
        val persisted = StealthSni.normalize(store.load().orEmpty())
        return if (persisted.isEmpty()) StealthSni.defaultDomains() else persisted
    }

    /**
     * Swap in a fresh CP list: normalize it, update memory and persist
     * the snapshot.
     */
    fun update(fetched: List<SniDomain>) {
        val domains = StealthSni.normalize(fetched)
        live = domains
        store.save(domains)
    }

    /**
     * One best-effort CP fetch under a 1500 ms timeout. A timed-out or
     * failed call keeps whatever [current] already had; only a
     * cancellation that is not a timeout is rethrown. On success the
     * fresh list is installed first, so the returned [current] already
     * includes it.
     */
    suspend fun refresh(fetch: suspend () -> List<SniDomain>): List<SniDomain> {
        val fetched = try {
            withTimeoutOrNull(StealthSni.FETCH_TIMEOUT_MS) { fetch() }
        } catch (e: Exception) {
            // The timeout of withTimeoutOrNull yields null and is never caught here, so a
            // TimeoutCancellationException comes only from a timeout inside fetch and counts as
            // failure. Any other cancellation is rethrown so the caller's coroutine still stops.
            if (e is CancellationException && e !is TimeoutCancellationException) {
                throw e
            }
            ConnectionLog.w("SNI domains: CP fetch failed (${e.message}) — using cached list")
            null
        }
        if (fetched == null) {
            ConnectionLog.i("SNI domains: no CP answer — using cached list")
        } else {
            // An empty answer is still installed and persisted.
            update(fetched)
            ConnectionLog.i("SNI domains: CP list ${fetched.size} active")
        }
        // Returns current() rather than fetched, so normalization and the default fallback apply.
        return current()
    }
}
