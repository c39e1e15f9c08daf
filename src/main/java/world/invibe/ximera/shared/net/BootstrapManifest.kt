package world.invibe.ximera.shared.net

/** Accept only plain http(s) URLs with a host; trim whitespace and trailing slashes. */
fun normalizeControlPlaneUrl(url: String): String? {
    val s = url.trim().trimEnd('/')
    if (s.isEmpty()) return null
    val lower = s.lowercase()
    if (!lower.startsWith("http://") && !lower.startsWith("https://")) return null
    val afterScheme = s.substringAfter("://")
    if (afterScheme.isEmpty() || afterScheme.startsWith("/")) return null
    return s
}

/** Merge control-plane URL lists; normalize, dedupe and rank by preference. */
fun mergeControlPlaneUrls(vararg lists: List<String>): List<String> {
    // This set keeps insertion order. Deduplication is by exact string, so entries differing only
    // in case both survive.
    val out = mutableSetOf<String>()
    for (list in lists) {
        for (raw in list) {
            normalizeControlPlaneUrl(raw)?.let { out.add(it) }
        }
    }
    return rankControlPlaneUrls(out.toList())
}

/** Host without scheme, path or port. */
fun controlPlaneUrlHost(url: String): String =
    url.removePrefix("http://").removePrefix("https://").removePrefix("HTTP://").removePrefix("HTTPS://")
        .substringBefore("/")
        .substringBefore(":")

/**
 * Rank control-plane base URLs so clients try the preferred endpoints first.
 *
 * Preference order:
 * 1. HTTPS over HTTP
 * 2. `relay` hosts, then `cp-pl` / `cp-nl`, then `cp-fi` / `cp-de` style hosts
 * 3. Stable original list order for ties
 * 4. Entries on `:8080` / `:38108` are pushed down
 */
fun rankControlPlaneUrls(urls: List<String>): List<String> =
    urls
        .mapIndexed { index, raw ->
            val normalized = normalizeControlPlaneUrl(raw) ?: return@mapIndexed null
            Triple(normalized, scoreControlPlaneUrl(normalized), index)
        }
        .filterNotNull()
        .distinctBy { it.first }
        .sortedWith { a, b ->
            val scoreCompare = b.second.compareTo(a.second)
            // Equal scores keep their input index order, so earlier lists passed to the merge win
            // ties.
            if (scoreCompare != 0) scoreCompare else a.third.compareTo(b.third)
        }
        .map { it.first }

private fun scoreControlPlaneUrl(url: String): Int {
    val lower = url.lowercase()
    // The host is taken from the lowercased URL so the prefix checks are case-insensitive.
    val host = controlPlaneUrlHost(lower)
    var score = 0
    if (lower.startsWith("https://")) score += 200
    if (host.contains("relay")) score += 80
    if (host.startsWith("cp-pl.") || host.startsWith("cp-nl.")) score += 50
    if (host.startsWith("cp-fi.") || host.startsWith("cp-de.")) score += 15
    if (lower.contains(":8080") || lower.contains(":38108")) score -= 100
    return score
}
