package world.invibe.ximera.shared.net.tun

/** Pure helpers for planning Windows IPv4 routes around the TUN adapter. */
object WindowsRoutePlanner {
    data class DefaultRoute(
        val gateway: String,
        val ifaceIp: String,
        val metric: Int,
    )

    data class PlannedRoute(
        val destination: String,
        val mask: String,
        val gateway: String,
        val ifIndex: Int? = null,
        val metric: Int = 1,
    ) {
        fun asRouteAddArgs(): List<String> =
            buildList {
                add("route")
                add("ADD")
                add(destination)
                add("MASK")
                add(mask)
                add(gateway)
                add("METRIC")
                add(metric.toString())
                // IF is emitted only for a positive index. With null or a non-positive index,
                // route chooses the interface itself.
                if (ifIndex != null && ifIndex > 0) {
                    add("IF")
                    add(ifIndex.toString())
                }
            }

        /**
         * The delete form omits METRIC and IF, so it matches on destination, mask and gateway
         * only.
         */
        fun asRouteDeleteArgs(): List<String> =
            listOf("route", "DELETE", destination, "MASK", mask, gateway)
    }

    /** Dotted-decimal netmask from CIDR prefix length (clamped to 0–32). */
    fun prefixToMask(prefix: Int): String {
        val p = prefix.coerceIn(0, 32)
        // Prefix 0 is special-cased because JVM Int shifts use only the low five bits, so -1 shl
        // 32 would stay -1 and yield 255.255.255.255. Example: prefix 24 gives -1 shl 8 =
        // 0xFFFFFF00, which is 255.255.255.0.
        val bits = if (p == 0) 0 else (-1 shl (32 - p))
        return listOf(24, 16, 8, 0)
            .joinToString(".") { ((bits ushr it) and 0xFF).toString() }
    }

    /** Picks the lowest-metric IPv4 default route (first occurrence wins on ties). */
    fun parseIpv4Default(routePrint: String): DefaultRoute? {
        val candidates = mutableListOf<DefaultRoute>()
        for (raw in routePrint.lineSequence()) {
            val cols = raw.trim().split(Regex("\\s+"))
            // Dest  Mask  Gateway  Iface  Metric — require full column width (5 tokens).
            if (cols.size < 5) continue
            if (cols[0] != "0.0.0.0" || cols[1] != "0.0.0.0") continue
            val gw = cols[2]
            val iface = cols[3]
            val metric = cols[4].toIntOrNull() ?: continue
            if (gw.equals("On-link", ignoreCase = true) || gw == "0.0.0.0") continue
            if (!VpnBypassHosts.isIpv4(gw) || !VpnBypassHosts.isIpv4(iface)) continue
            candidates.add(DefaultRoute(gateway = gw, ifaceIp = iface, metric = metric))
        }
        // Returns null when no row qualifies. On equal metrics, the earliest row wins.
        return candidates.minByOrNull { it.metric }
    }

    /**
     * Parses an interface listing whose rows start with the interface index and whose fifth
     * column is the adapter name; returns the positive index of [adapterName], or null.
     */
    fun parseInterfaceIndex(showInterfaces: String, adapterName: String): Int? {
        for (raw in showInterfaces.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            // Header and separator rows are skipped because their first token is not an integer.
            val idx = line.substringBefore(' ').toIntOrNull() ?: continue
            // limit = 5 keeps an adapter name containing spaces whole in cols[4].
            val cols = line.split(Regex("\\s+"), limit = 5)
            if (cols.size < 5) continue
            val name = cols[4]
            if (name.equals(adapterName, ignoreCase = true) && idx > 0) return idx
        }
        return null
    }

    /** True for IPv4 addresses in the Ximera TUN subnet (`10.7.0.0/24`). */
    fun isTunSubnetIpv4(ip: String): Boolean = ip.startsWith("10.7.0.")

    fun ipv4ToInAddr(ip: String): Int {
        val parts = ip.split('.')
        require(parts.size == 4) { ip }
        var out = 0
        for (i in 0..3) {
            val n = parts[i].toInt()
            require(n in 0..255) { ip }
            out = out or (n shl (8 * i))
        }
        return out
    }

    fun ifaceSlash24(ifaceIp: String): String? {
        val parts = ifaceIp.split('.')
        if (parts.size != 4) return null
        // An interface inside the TUN subnet yields no /24, so that range is never pinned to the
        // physical gateway.
        if (isTunSubnetIpv4(ifaceIp)) return null
        return "${parts[0]}.${parts[1]}.${parts[2]}.0/24"
    }

    /**
     * Builds the ordered bypass routes followed by the catch-all `0.0.0.0/1` + `128.0.0.0/1`.
     *
     * Duplicate destination/mask/gateway/interface combinations are added only once.
     *
     * @param physical non-TUN IPv4 default (gateway + interface IP).
     * @param tunIfIndex interface index of the Ximera TUN adapter.
     * @param bypassHosts resolved bypass IPs (non-IPv4 and loopback entries are skipped).
     * @param physicalIfIndex physical adapter index used for bypass and LAN routes.
     * @param lanCidrs LAN ranges routed via the physical gateway (TUN-subnet entries are skipped).
     */
    fun plan(
        physical: DefaultRoute,
        tunIfIndex: Int,
        bypassHosts: List<String>,
        physicalIfIndex: Int? = null,
        lanCidrs: List<String> = listOf("192.168.0.0/16", "172.16.0.0/12", "169.254.0.0/16"),
    ): List<PlannedRoute> {
        val out = mutableListOf<PlannedRoute>()
        val seen = HashSet<String>()

        fun add(destination: String, prefix: Int, gateway: String, ifIndex: Int? = null, metric: Int = 1) {
            val mask = prefixToMask(prefix)
            // A null ifIndex keys as 0 and metric is not part of the key, so the first route added
            // for a combination keeps its metric.
            val key = "$destination/$mask/$gateway/${ifIndex ?: 0}"
            if (!seen.add(key)) return
            out.add(
                PlannedRoute(
                    destination = destination,
                    mask = mask,
                    gateway = gateway,
                    ifIndex = ifIndex,
                    metric = metric,
                )
            )
        }

        fun addCidr(cidr: String, gateway: String, ifIndex: Int? = null) {
            val parts = cidr.split('/')
            if (parts.size != 2) return
            val dest = parts[0]
            val prefix = parts[1].toIntOrNull() ?: return
            // CIDRs that are malformed or in the TUN subnet are dropped silently. Out-of-range
            // prefixes are clamped by prefixToMask.
            if (isTunSubnetIpv4(dest)) return
            add(
                destination = dest,
                prefix = prefix,
                gateway = gateway,
                ifIndex = ifIndex,
            )
        }

        // Bypass hosts come first as /32 routes, so they precede the catch-all pair in the
        // returned order.
        for (host in bypassHosts) {
            if (!VpnBypassHosts.isIpv4(host) || host.startsWith("127.")) continue
            add(
                destination = host,
                prefix = 32,
                gateway = physical.gateway,
                ifIndex = physicalIfIndex,
                metric = 1,
            )
        }

        for (cidr in lanCidrs) {
            addCidr(cidr, physical.gateway, physicalIfIndex)
        }

        // The physical interface's own /24 stays on the physical gateway.
        ifaceSlash24(physical.ifaceIp)?.let { cidr ->
            addCidr(cidr, physical.gateway, physicalIfIndex)
        }

        // Catch-all pair via the TUN adapter, added last.
        add(
            destination = "0.0.0.0",
            prefix = 1,
            gateway = "0.0.0.0",
            ifIndex = tunIfIndex,
            metric = 1,
        )
        add(
            destination = "128.0.0.0",
            prefix = 1,
            gateway = "0.0.0.0",
            ifIndex = tunIfIndex,
            metric = 1,
        )
        return out
    }

    /**
     * Whether the `0.0.0.0/1` + `128.0.0.0/1` catch-all pair should be installed.
     *
     * Requires a positive physical interface index and at least one non-loopback bypass IPv4.
     */
    fun canInstallCatchAll(bypassHosts: List<String>, physicalIfIndex: Int?): Boolean {
        // This uses the same host filter as plan's bypass loop.
        if (physicalIfIndex == null || physicalIfIndex <= 0) return false
        return bypassHosts.any { VpnBypassHosts.isIpv4(it) && !it.startsWith("127.") }
    }
}
