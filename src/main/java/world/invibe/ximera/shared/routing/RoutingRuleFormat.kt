package world.invibe.ximera.shared.routing

import world.invibe.ximera.shared.protocol.RoutingSuggestionRoute
import java.util.Locale

/**
 * Validation and normalization of routing-rule entries: app identifiers,
 * labels and routes (CIDR, IP or domain). An entry that does not validate
 * yields null.
 */
object RoutingRuleFormat {
    const val MAX_ITEMS = 200
    const val MAX_APP_VERSION_CHARS = 64
    private const val MAX_LABEL_CHARS = 120

    /**
     * Android package names: a letter-led first segment followed by at least
     * one more dot-separated segment.
     */
    private val PACKAGE_RE = Regex("^[A-Za-z][A-Za-z0-9_-]*(\\.[A-Za-z0-9_-]+)+$")

    /**
     * Desktop "app" entries are executable file names: the final path
     * segment must end .exe or .app.
     */
    private val DESKTOP_APP_RE = Regex("^[^\\\\/:*?\"<>|]{1,120}\\.(exe|app)$")
    private val DOMAIN_LABEL_RE = Regex("^[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?$")
    private val HEX_GROUP_RE = Regex("^[0-9a-f]{1,4}$")
    /**
     * Accepts 0 to 999 with no leading zeros, so "01" is rejected and toInt() cannot overflow;
     * callers apply the 255 or prefix bound.
     */
    private val DECIMAL_RE = Regex("^(0|[1-9][0-9]{0,2})$")
    private val IPV6_CHARS_RE = Regex("^[0-9a-f:]+$")

    /**
     * Normalize an app identifier ([platformKind] = "desktop" for an
     * executable file name, anything else for a package name); desktop
     * entries are reduced to the lowercased file name. Returns null when
     * there is nothing usable.
     */
    fun appId(raw: String, platformKind: String): String? {
        val value = raw.trim().trim('"').trim()
        if (value.isEmpty()) return null
        if (platformKind == "desktop") {
            // Trailing separators are dropped first so "C:\Apps\Tool.EXE\" still yields
            // "tool.exe".
            val name = value.trimEnd('\\', '/').split('\\', '/').last().trim()
                .lowercase(Locale.ROOT)
            if (name.any { it.isISOControl() }) return null
            return if (DESKTOP_APP_RE.matches(name)) name else null
        }
        if (value.length > 255 || !PACKAGE_RE.matches(value)) return null
        return value
    }

    /** Normalize a label; null when nothing usable remains. */
    fun label(raw: String?): String? {
        val sanitized = raw.orEmpty()
            .filterNot { it.isISOControl() }
            .trim()
            .take(MAX_LABEL_CHARS)
            .trim()
        return sanitized.takeIf { it.isNotEmpty() }
    }

    /** Classify a route entry; null when valid by neither rule. */
    fun route(raw: String): RoutingSuggestionRoute? {
        val lower = raw.trim().lowercase(Locale.ROOT)
        // Only one trailing dot is dropped, so "example.com." is stored as "example.com".
        val value = lower.removeSuffix(".")
        if (value.isEmpty() || value.length > 260) return null

        val slash = value.indexOf('/')
        if (slash >= 0) {
            val address = value.substring(0, slash)
            val prefixText = value.substring(slash + 1)
            if (!DECIMAL_RE.matches(prefixText)) return null
            val maxPrefix: Int = when {
                isIpv4(address) -> 32
                isIpv6(address) -> 128
                else -> return null
            }
            if (prefixText.toInt() > maxPrefix) return null
            return RoutingSuggestionRoute(value, "cidr")
        }

        if (isIpv4(value) || isIpv6(value)) {
            return RoutingSuggestionRoute(value, "ip")
        }
        if (isDomain(value)) {
            return RoutingSuggestionRoute(value, "domain")
        }
        return null
    }

    fun isIpv4(value: String): Boolean {
        val parts = value.split('.')
        return parts.size == 4 && parts.all { DECIMAL_RE.matches(it) && it.toInt() <= 255 }
    }

    fun isIpv6(value: String): Boolean {
        // 39 is eight four-digit groups plus seven colons; dotted IPv4 tails never match this
        // character set.
        if (value.isEmpty() || value.length > 39 || !IPV6_CHARS_RE.matches(value)) {
            return false
        }
        val gap = value.indexOf("::")
        if (gap < 0) {
            val groups = value.split(':')
            return groups.size == 8 && groups.all { HEX_GROUP_RE.matches(it) }
        }
        if (value.indexOf("::", gap + 1) >= 0) return false
        val head = value.substring(0, gap)
        val tail = value.substring(gap + 2)
        val headGroups = if (head.isEmpty()) emptyList() else head.split(':')
        val tailGroups = if (tail.isEmpty()) emptyList() else tail.split(':')
        val groups = headGroups + tailGroups
        // A "::" stands for at least one zero group, so at most seven explicit groups may remain;
        // "fe80::1" gives two and "::" gives none.
        return groups.size <= 7 && groups.all { HEX_GROUP_RE.matches(it) }
    }

    fun isDomain(value: String): Boolean {
        val wildcard = value.startsWith("*.")
        val rest = if (wildcard) value.substring(2) else value
        if (rest.isEmpty() || rest.length > 253) return false
        val labels = rest.split('.')
        // A wildcard needs only one label after "*.", while a plain domain needs at least two.
        if (labels.size < if (wildcard) 1 else 2) return false
        if (!labels.all { DOMAIN_LABEL_RE.matches(it) }) return false
        val tld = labels.last()
        return tld.any { it in 'a'..'z' }
    }
}
