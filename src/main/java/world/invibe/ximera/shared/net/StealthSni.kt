/*
 * Builds TLS server-name hostnames for stealth TCP dials by prefixing an exit's advertised label
 * to a list of cover domains. Domains are first normalized: trimmed, lowercased, validated,
 * deduplicated and sorted by priority. hostnamesFor then orders hostnames tier by tier, shuffling
 * within each tier. pickForAttempt chooses the first hostname not yet excluded. nextAfterReject
 * and requireForAttempt wrap it, one for retrying after a rejection and one for callers that need
 * a non-null result.
 */
package world.invibe.ximera.shared.net

import kotlin.random.Random
import world.invibe.ximera.shared.Config
import world.invibe.ximera.shared.protocol.ServerInfo
import world.invibe.ximera.shared.protocol.SniDomain
import world.invibe.ximera.shared.viewmodel.ConnectionLog

object StealthSni {

    /** Domain cache backed by the settings store, created on first use. */
    val domainCache: SniDomainCache by lazy { SniDomainCache(SettingsSniDomainStore()) }

    const val FETCH_TIMEOUT_MS: Long = 1_500

    private const val DEFAULT_PRIORITY = 100

    /** The exit advertises no self-SNI label, so no stealth TCP dial can be built. */
    class MissingLabelException(address: String) :
        Exception("No self-SNI label for exit $address — stealth TCP attempt skipped")

    /** The label advertised by [server], or null when it advertises none. */
    fun labelFor(server: ServerInfo): String? = Config.sniLabelForServer(server.address)

    /** Joins [label] and [domain] into a hostname. */
    fun hostname(label: String, domain: String): String = "$label.$domain"

    /**
     * Fallback used when no usable domain is given: `Config.DEFAULT_SNI_DOMAINS`
     * at the default priority, normalized.
     */
    fun defaultDomains(): List<SniDomain> =
        normalize(Config.DEFAULT_SNI_DOMAINS.map { SniDomain(it, priority = DEFAULT_PRIORITY) })

    /**
     * Example: " Example.COM. " at priority 5 and "example.com" at 1 collapse to one entry,
     * "example.com" at priority 1. Ties on priority are broken by domain name, so the output order
     * is deterministic.
     */
    fun normalize(domains: List<SniDomain>): List<SniDomain> =
        domains
            .map { it.copy(domain = it.domain.trim().trimEnd('.').lowercase()) }
            .filter { isValidDomain(it.domain) }
            // Same domain appearing at two tiers keeps its lowest (most-preferred) priority.
            .groupBy { it.domain }
            .map { (_, entries) -> entries.minBy { it.priority } }
            .sortedWith(compareBy({ it.priority }, { it.domain }))

    /**
     * Returns an empty list only when the exit has no label.
     */
    fun hostnamesFor(
        server: ServerInfo,
        domains: List<SniDomain>,
        random: Random = Random.Default,
    ): List<String> {
        val label = labelFor(server) ?: return emptyList()
        // If every given domain is invalid or the list is empty, the defaults are used instead.
        val source = normalize(domains).ifEmpty { defaultDomains() }
        // Lower priority numbers come first, and only order within a tier is random. Example:
        // label "a1" with x.com and y.com at 1 and z.org at 2 gives a1.x.com and a1.y.com in
        // either order, then a1.z.org.
        return source
            .groupBy { it.priority }
            .entries
            .sortedBy { it.key }
            .flatMap { (_, entries) -> entries.shuffled(random) }
            .map { hostname(label, it.domain) }
    }

    fun pickForAttempt(
        server: ServerInfo,
        domains: List<SniDomain> = domainCache.current(),
        excludeHostnames: Set<String> = emptySet(),
        random: Random = Random.Default,
    ): String? {
        val entries = hostnamesFor(server, domains, random)
        if (entries.isEmpty()) {
            ConnectionLog.w("No self-SNI label for exit ${server.address} — skipping stealth TCP")
            return null
        }
        // Exclusion is case-insensitive. If every candidate is excluded, the first entry is
        // reused, so a rejected host can be returned again.
        val choice = entries.firstOrNull { candidate ->
            excludeHostnames.none { it.equals(candidate, ignoreCase = true) }
        } ?: entries.first()
        val excluded = excludeHostnames.joinToString().ifEmpty { "—" }
        ConnectionLog.i(
            "SNI pick host=$choice candidates=${entries.size} exclude=$excluded",
        )
        return choice
    }

    fun nextAfterReject(
        server: ServerInfo,
        failed: String,
        domains: List<SniDomain> = domainCache.current(),
        random: Random = Random.Default,
    ): String? = pickForAttempt(server, domains, excludeHostnames = setOf(failed), random = random)

    /**
     * Excluded hosts never cause the throw. Only an empty candidate list does.
     */
    fun requireForAttempt(
        server: ServerInfo,
        domains: List<SniDomain> = domainCache.current(),
        excludeHostnames: Set<String> = emptySet(),
    ): String =
        pickForAttempt(server, domains, excludeHostnames)
            ?: throw MissingLabelException(server.address)

    private fun isValidDomain(domain: String): Boolean {
        if (domain.isEmpty() || domain.length > 253) return false
        val labels = domain.split('.')
        // Single-label names such as "localhost" are rejected.
        if (labels.size < 2) return false
        return labels.all { label ->
            label.isNotEmpty() &&
                label.length <= 63 &&
                !label.startsWith('-') &&
                !label.endsWith('-') &&
                label.all { it in 'a'..'z' || it in '0'..'9' || it == '-' }
        }
    }
}
