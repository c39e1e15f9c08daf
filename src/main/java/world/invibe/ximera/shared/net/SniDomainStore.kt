package world.invibe.ximera.shared.net

import world.invibe.ximera.shared.protocol.SniDomain

/**
 * Persists the last dynamic SNI list across process restarts.
 */
interface SniDomainStore {

    /** The persisted list, or null if never saved. */
    fun load(): List<SniDomain>?

    /** Persist the domain snapshot, replacing the previous one. */
    fun save(domains: List<SniDomain>)
}
