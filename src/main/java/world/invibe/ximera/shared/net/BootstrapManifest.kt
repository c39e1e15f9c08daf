package world.invibe.ximera.shared.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import world.invibe.ximera.shared.crypto.Ed25519Keys
import world.invibe.ximera.shared.crypto.verifyEd25519

/**
 * A signed list of control-plane URLs, as a bootstrap channel delivers it.
 *
 * The Ed25519 signature covers the UTF-8 bytes of [signedText]: `ts=<ts>;cp=<url>,<url>,…`.
 * - JSON form: `{"ts": <unix seconds>, "controlPlaneUrls": [...], "sig": "<128 hex chars>"}`.
 * - TXT form (a DNS TXT record, or anywhere in a page's text): the signed text followed by
 *   `;sig=<128 hex chars>`.
 *
 * @property ts signing time in unix seconds; an older manifest never replaces a newer one.
 */
@Serializable
data class BootstrapManifest(
    val ts: Long,
    val controlPlaneUrls: List<String> = emptyList(),
    val sig: String = "",
) {
    /** The text whose UTF-8 bytes the signature covers. */
    fun signedText(): String = signedText(ts, controlPlaneUrls)

    /** True when [sig] is a valid Ed25519 signature of [signedText] under [publicKeySpkiHex]. */
    fun verify(publicKeySpkiHex: String): Boolean {
        val signature = runCatching { Ed25519Keys.hexToBytes(sig) }.getOrNull() ?: return false
        if (signature.isEmpty()) return false
        return verifyEd25519(publicKeySpkiHex, signedText().encodeToByteArray(), signature)
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** `ts=…;cp=…;sig=…`; DNS TXT quoting and page markup around it are skipped. */
        private val txtPattern = Regex("""ts=(\d+);cp=([^;\s"<]*);sig=([0-9a-fA-F]{128})""")

        fun signedText(ts: Long, controlPlaneUrls: List<String>): String =
            "ts=$ts;cp=${controlPlaneUrls.joinToString(",")}"

        /** The manifest in a JSON body, or null when the body is not one. */
        fun parseJson(text: String): BootstrapManifest? =
            try {
                json.decodeFromString(serializer(), text.trim()).takeIf { it.sig.isNotBlank() }
            } catch (_: Exception) {
                null
            }

        /**
         * The first TXT-form manifest in [text], or null. A TXT record longer than 255 bytes comes
         * as several quoted strings (`"…" "…"`): they are joined first.
         */
        fun parseTxt(text: String): BootstrapManifest? {
            val joined = text.replace(Regex("\"\\s*\""), "").replace("\"", "")
            val match = txtPattern.find(joined) ?: return null
            val (ts, urls, sig) = match.destructured
            return BootstrapManifest(
                ts = ts.toLongOrNull() ?: return null,
                controlPlaneUrls = urls.split(',').map { it.trim() }.filter { it.isNotEmpty() },
                sig = sig,
            )
        }
    }
}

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
