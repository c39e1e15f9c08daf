/*
 * Splits URLs down to their host and keeps only dotted-quad IPv4 literals; hostnames are skipped,
 * not resolved. collectIpv4 runs each input through one filter.
 */
package world.invibe.ximera.shared.net.tun

/**
 * Collects the IPv4 addresses of hosts that must bypass the VPN.
 */
object VpnBypassHosts {
    fun isIpv4(host: String): Boolean {
        val p = host.split('.')
        if (p.size != 4) return false
        return p.all { s ->
            (s.toIntOrNull()?.takeIf { it in 0..255 }?.let { s == it.toString() }) == true
        }
    }

    fun hostFromUrl(url: String): String? {
        val t = url.trim()
        if (t.isEmpty()) return null
        // With no "://", the whole trimmed string is treated as the authority.
        val noScheme = t.substringAfter("://", t)
        val authority = noScheme.substringBefore('/').substringBefore('?')
        // Bracketed IPv6 authorities lose their brackets and port, e.g. "[::1]:80" gives "::1".
        val host = if (authority.startsWith("[")) {
            authority.substringAfter('[').substringBefore(']')
        } else {
            authority.substringBefore(':')
        }
        return host.takeIf { it.isNotBlank() }
    }

    fun collectIpv4(
        controlPlaneUrls: List<String>,
        serverAddress: String,
        relayAddress: String?,
        extraHosts: List<String> = emptyList(),
    ): List<String> {
        fun addIp4(out: LinkedHashSet<String>, host: String?) {
            val h = host?.trim()?.trim('[', ']') ?: return
            // Loopback-range addresses are never added.
            if (h.startsWith("127.")) return
            if (isIpv4(h)) out.add(h)
        }

        // Insertion order keeps the server address first and drops duplicates.
        val out = LinkedHashSet<String>()
        addIp4(out, serverAddress)
        addIp4(out, relayAddress)
        for (h in extraHosts) addIp4(out, h)
        for (url in controlPlaneUrls) addIp4(out, hostFromUrl(url))
        return out.toList()
    }
}
