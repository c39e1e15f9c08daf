/*
 * Refreshes the shared endpoint directory from a signed bootstrap manifest, trying four channels
 * in a fixed order. Each channel fetches text through one shared HTTP client and turns it into a
 * BootstrapManifest. It then hands the manifest to EndpointDirectory.absorbSignedManifest with the
 * configured public key, and the first accepted manifest ends the search. Fetch failures, non-2xx
 * statuses, blank bodies and parse failures all become null, so the loop moves on to the next
 * candidate. The resolver list, key and channel base are read from system properties on every
 * access, so tests can override them before calling refresh.
 */
package world.invibe.ximera.shared.net

import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.isSuccess
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import world.invibe.ximera.shared.DeployServersGenerated
import world.invibe.ximera.shared.viewmodel.ConnectionLog

object BootstrapChannels {
    /**
     * DoH JSON resolvers; the system property `ximera.bootstrapDohEndpoints` (comma-separated)
     * replaces them, e.g. with one on this machine.
     */
    val dohJsonEndpoints: List<String>
        get() = System.getProperty("ximera.bootstrapDohEndpoints")
            ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?: listOf(
        "https://cloudflare-dns.com/dns-query",
        "https://dns.google/resolve",
        "https://dns.quad9.net:5053/dns-query",
    )

    /**
     * Ed25519 key (SPKI hex) that signs bootstrap manifests; the system property
     * `ximera.bootstrapPublicKey` replaces it, e.g. in a test that signs with its own key pair.
     */
    val publicKeySpkiHex: String
        get() = System.getProperty("ximera.bootstrapPublicKey")
            ?: "302a300506032b657003210037add48fe64b88ffd3dd038d5b235a50be54413ed8b6348a9c9d5d96386d3655"

    /** Base of the public channel pages; the system property `ximera.bootstrapTelegramBase` replaces it. */
    val telegramBaseUrl: String
        get() = System.getProperty("ximera.bootstrapTelegramBase") ?: "https://t.me"

    /**
     * ignoreUnknownKeys lets resolver responses carry fields beyond Answer without failing the
     * decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * expectSuccess = false keeps non-2xx responses from throwing, so getText checks the status
     * itself. The timeouts bound each attempt to about six seconds, which adds up because every
     * channel loops over several URLs.
     */
    private val client = createPlatformHttpClient {
        expectSuccess = false
        followRedirects = true
        install(HttpTimeout) {
            requestTimeoutMillis = 6_000
            connectTimeoutMillis = 4_000
            socketTimeoutMillis = 6_000
        }
    }

    // Tries each bootstrap channel in turn and stops at the first one that yields a valid signed manifest.
    suspend fun refresh(directory: EndpointDirectory = EndpointDirectory.shared): Boolean {
        // Each step runs only if the one before returned false, so false comes back only when all
        // four channels fail.
        if (refreshFromKnownControlPlanes(directory)) return true
        if (refreshFromDoh(directory)) return true
        if (refreshFromHttps(directory)) return true
        return refreshFromTelegram(directory)
    }

    /**
     * Asks each known control-plane base for its /bootstrap manifest, in the order urls() returns
     * them.
     */
    suspend fun refreshFromKnownControlPlanes(directory: EndpointDirectory = EndpointDirectory.shared): Boolean {
        for (base in directory.urls()) {
            // A failed fetch or parse skips this base, and a manifest that absorbSignedManifest
            // rejects also falls through to the next base.
            val manifest = fetchJsonManifest("$base/bootstrap") ?: continue
            if (
                directory.absorbSignedManifest(
                    manifest,
                    publicKeySpkiHex,
                )
            ) {
                ConnectionLog.i("Bootstrap CP $base OK (${manifest.controlPlaneUrls.size} urls)")
                return true
            }
        }
        return false
    }

    suspend fun refreshFromDoh(directory: EndpointDirectory = EndpointDirectory.shared): Boolean {
        // Names form the outer loop, so every resolver is tried for one name before moving to the
        // next name. With two names and the three default resolvers, that is up to six lookups.
        for (name in DeployServersGenerated.bootstrapDohTxtNames) {
            for (endpoint in dohJsonEndpoints) {
                val txt = fetchDohTxt(endpoint, name) ?: continue
                val manifest = BootstrapManifest.parseTxt(txt) ?: continue
                if (directory.absorbSignedManifest(manifest, publicKeySpkiHex)) {
                    ConnectionLog.i("Bootstrap DoH $name via $endpoint")
                    return true
                }
            }
        }
        return false
    }

    /**
     * Follows the same pattern over the fixed HTTPS URLs, fetching each one as-is with no path
     * added.
     */
    suspend fun refreshFromHttps(directory: EndpointDirectory = EndpointDirectory.shared): Boolean {
        for (url in DeployServersGenerated.bootstrapHttpsUrls) {
            val manifest = fetchJsonManifest(url) ?: continue
            if (directory.absorbSignedManifest(manifest, publicKeySpkiHex)) {
                ConnectionLog.i("Bootstrap HTTPS $url")
                return true
            }
        }
        return false
    }

    suspend fun refreshFromTelegram(directory: EndpointDirectory = EndpointDirectory.shared): Boolean {
        for (channel in DeployServersGenerated.bootstrapTelegramChannels) {
            // Trims spaces and every leading @, so " @@news " becomes "news" and the page fetched
            // is $telegramBaseUrl/s/news.
            val slug = channel.trim().trimStart('@')
            if (slug.isEmpty()) continue
            // The whole page body is passed unchanged to parseTxt.
            val html = getText("$telegramBaseUrl/s/$slug") ?: continue
            val manifest = BootstrapManifest.parseTxt(html) ?: continue
            if (directory.absorbSignedManifest(manifest, publicKeySpkiHex)) {
                ConnectionLog.i("Bootstrap Telegram @$slug")
                return true
            }
        }
        return false
    }

    private suspend fun fetchJsonManifest(url: String): BootstrapManifest? {
        val body = getText(url) ?: return null
        // JSON is tried first, and a body that does not parse as a JSON manifest gets a second
        // chance as text.
        return BootstrapManifest.parseJson(body) ?: BootstrapManifest.parseTxt(body)
    }

    private suspend fun fetchDohTxt(endpoint: String, name: String): String? {
        // Builds on any existing query string: an endpoint ending in "/resolve" gets
        // "?name=...&type=TXT", while one already holding "?ct=x" gets "&name=...".
        val separator = if (endpoint.contains("?")) "&" else "?"
        val url = "$endpoint${separator}name=${encodeQuery(name)}&type=TXT"
        val response = getText(url, acceptDnsJson = true) ?: return null
        return try {
            val parsed = json.decodeFromString<DohResponse>(response)
            // TXT records (type 16) and untyped answers are joined into one payload.
            val chunks = parsed.Answer
                .filter { it.type == 16 || it.type == 0 }
                .map { it.data }
            // With no matching answers the raw body is returned, so parseTxt can still scan it.
            // The catch does the same for bodies that are not DoH JSON.
            if (chunks.isEmpty()) response else chunks.joinToString("")
        } catch (_: Exception) {
            response
        }
    }

    private suspend fun getText(url: String, acceptDnsJson: Boolean = false): String? {
        return try {
            val response = client.get(url) {
                if (acceptDnsJson) {
                    accept(ContentType.parse("application/dns-json"))
                    header("Accept", "application/dns-json")
                }
            }
            // Non-2xx statuses and blank bodies collapse to null, just like a thrown error, so
            // every caller skips them with one null check.
            if (!response.status.isSuccess()) return null
            response.bodyAsText().takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Answer keeps the capital letter of the JSON key it maps to; renaming it would leave every
     * decoded response with an empty list.
     */
    @Serializable
    private data class DohResponse(val Answer: List<DohAnswer> = emptyList())

    @Serializable
    private data class DohAnswer(val type: Int = 0, val data: String = "")

    // Percent-encodes everything except letters, digits and the unreserved characters - _ . ~
    private fun encodeQuery(value: String): String = buildString {
        for (c in value) {
            when {
                c.isLetterOrDigit() || c == '-' || c == '_' || c == '.' || c == '~' -> append(c)
                else -> {
                    append('%')
                    // Writes the character's code in hex, padded to two digits: space (32) becomes
                    // %20 and ':' (58) becomes %3A.
                    append(c.code.toString(16).uppercase().padStart(2, '0'))
                }
            }
        }
    }
}
