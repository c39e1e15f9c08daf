/*
 * Builds the ordered list of connection attempts a client works through. catalogForPreferred
 * orders the server pool, and buildAttempts then walks the primary followed by that catalog,
 * turning each server into relay stealth, direct stealth or direct UDP attempts. All attempt
 * helpers share one seen-key set, so any endpoint is queued once, and logPlan writes the finished
 * list to ConnectionLog.
 */
package world.invibe.ximera.shared.net

import world.invibe.ximera.shared.Config
import world.invibe.ximera.shared.protocol.ServerInfo
import world.invibe.ximera.shared.viewmodel.ConnectionLog

/**
 * Fallback plan for connecting to a server.
 *
 * Rules:
 * - Relay mode: stealth via the relay on [ServerInfo.resolvedConnectAddress] and any extra relay hops,
 *   then stealth to the direct server.
 * - Non-relay mode: a single direct UDP attempt per server.
 * - Attempts that resolve to the same address, port, mode and hop are only added once.
 */
object ConnectionFallback {

    /**
     * The preferred value is only checked for null or blank: blank returns the pool unchanged,
     * otherwise entries sharing the primary's address lead. Example: primary via relay R, rest [A
     * via R, B via S] gives primary, B, A, so servers behind a different hop are tried before
     * those sharing the primary's hop.
     */
    fun catalogForPreferred(
        preferred: String?,
        primary: ServerInfo,
        available: List<ServerInfo>
    ): List<ServerInfo> {
        val primaryWithRelay = primary.withRelayFallback()
        // An empty available list falls back to the primary alone.
        val pool = (if (available.isEmpty()) listOf(primaryWithRelay) else available).map { it.withRelayFallback() }
        if (preferred.isNullOrBlank()) return pool
        // The ifEmpty makes sure the primary still leads even when the pool does not contain its
        // address.
        val preferredEntries = pool.filter { it.address == primaryWithRelay.address }.ifEmpty { listOf(primaryWithRelay) }
        val rest = pool.filter { it.address != primaryWithRelay.address }
        // Without a relay on the primary, relayed servers are placed ahead of non-relayed ones.
        if (!primaryWithRelay.hasRelay()) {
            return preferredEntries + rest.filter { it.hasRelay() } + rest.filter { !it.hasRelay() }
        }
        val primaryHop = primaryWithRelay.resolvedConnectAddress()
        val otherHop = rest.filter { it.resolvedConnectAddress() != primaryHop }
        val sameHop = rest.filter { it.resolvedConnectAddress() == primaryHop }
        return preferredEntries + otherHop + sameHop
    }

    fun buildAttempts(
        primary: ServerInfo,
        catalog: List<ServerInfo>,
        useRelay: Boolean
    ): List<ConnectAttempt> {
        val out = mutableListOf<ConnectAttempt>()
        val seen = mutableSetOf<String>()
        val primaryWithRelay = primary.withRelayFallback()
        // Every relay host known from the primary and the catalog; catalog entries whose address
        // is one of these hosts are skipped below, so relays are not dialed as servers.
        val relayInfrastructure = buildSet {
            addHop(primaryWithRelay.relayAddress)
            extraRelayHops(primaryWithRelay).forEach { addHop(it) }
            for (s in catalog) {
                addHop(s.relayAddress)
                extraRelayHops(s).forEach { addHop(it) }
            }
        }

        fun addForServer(server: ServerInfo, labelPrefix: String = "") {
            val s = server.withRelayFallback()
            val canRelay = useRelay && s.hasRelay() && s.resolvedConnectAddress() != s.forDirectConnect().address
            when {
                canRelay -> {
                    addRelayStealth(seen, out, s, labelPrefix)
                    addDirectStealth(seen, out, s, labelPrefix)
                }
                useRelay -> {
                    addRelayStealth(seen, out, s, labelPrefix)
                    addDirectStealth(seen, out, s, labelPrefix)
                }
                else -> addUdp(seen, out, s, labelPrefix)
            }
        }

        // The primary always comes first and without a label prefix; the remaining servers are
        // labelled "alt".
        addForServer(primaryWithRelay)
        for (s in catalog) {
            if (s.address == primary.address) continue
            if (relayInfrastructure.contains(s.address)) continue
            addForServer(s, labelPrefix = "alt")
        }
        return out
    }

    /**
     * Hops are numbered from 1 against the total count.
     */
    fun logPlan(attempts: List<ConnectAttempt>, relay: Boolean) {
        ConnectionLog.i("Fallback plan: ${attempts.size} hops (relay=$relay)")
        attempts.forEachIndexed { i, a ->
            ConnectionLog.i("  hop ${i + 1}/${attempts.size}: ${a.description}")
        }
    }

    /**
     * Null or blank hosts are ignored.
     */
    private fun MutableSet<String>.addHop(host: String?) {
        if (!host.isNullOrBlank()) add(host)
    }

    /**
     * Merges the server's own extra relays with the configured ones, trimmed, with empties removed
     * and duplicates dropped in first-seen order.
     */
    private fun extraRelayHops(server: ServerInfo): List<String> =
        (server.extraRelays + Config.extraRelaysForServer(server.address))
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()

    private fun add(
        seen: MutableSet<String>,
        out: MutableList<ConnectAttempt>,
        server: ServerInfo,
        stealth: Boolean,
        desc: String
    ) {
        // The key covers the stealth flag and the resolved connect address and TCP port, so one
        // server reached through two relay hops gives two attempts, while a repeat of the same
        // combination is dropped.
        val key = "${server.address}:${server.port}:$stealth:${server.resolvedConnectAddress()}:${server.resolvedConnectTcpPort()}"
        if (!seen.add(key)) return
        out.add(ConnectAttempt(server, stealth, desc))
    }

    private fun addRelayStealth(
        seen: MutableSet<String>,
        out: MutableList<ConnectAttempt>,
        s: ServerInfo,
        labelPrefix: String = ""
    ) {
        val direct = s.forDirectConnect()
        val primaryRelay = s.withRelayFallback()
        val prefix = if (labelPrefix.isBlank()) "" else "$labelPrefix "
        // The primary relay attempt is added only when its endpoint differs from the direct
        // address.
        if (primaryRelay.hasRelay() && primaryRelay.resolvedConnectAddress() != direct.address) {
            add(seen, out, primaryRelay, true, "${prefix}stealth ${primaryRelay.connectEndpointLabel()}")
        }
        for (hop in extraRelayHops(s)) {
            // Hops equal to the primary relay or the direct address are skipped because those
            // endpoints are covered elsewhere; each remaining hop is tried on TCP port 443.
            if (hop == primaryRelay.resolvedConnectAddress() || hop == direct.address) continue
            val relayCopy = s.copy(relayAddress = hop, relayTcpPort = 443)
            add(seen, out, relayCopy, true, "${prefix}stealth ${relayCopy.connectEndpointLabel()}")
        }
    }

    private fun addUdp(
        seen: MutableSet<String>,
        out: MutableList<ConnectAttempt>,
        s: ServerInfo,
        labelPrefix: String = ""
    ) {
        val direct = s.forDirectConnect()
        val prefix = if (labelPrefix.isBlank()) "" else "$labelPrefix "
        add(seen, out, direct, false, "${prefix}UDP ${direct.address}:${direct.port}")
    }

    private fun addDirectStealth(
        seen: MutableSet<String>,
        out: MutableList<ConnectAttempt>,
        s: ServerInfo,
        labelPrefix: String = ""
    ) {
        val direct = s.forDirectConnect()
        val prefix = if (labelPrefix.isBlank()) "" else "$labelPrefix "
        add(seen, out, direct, true, "${prefix}stealth ${direct.connectEndpointLabel()}")
    }
}
