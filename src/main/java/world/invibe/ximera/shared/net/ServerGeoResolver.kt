package world.invibe.ximera.shared.net

import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json

/**
 * Display locations for exits: the catalog's own location when it has one, else the country of the
 * exit's public IP, as "<flag> <country>", from a lookup service answering [IpWhoResponse].
 */
object ServerGeoResolver {
    /**
     * Base URL of the lookup service (`<base>/<ip>`); the system property `ximera.geoLookupUrl`
     * replaces it.
     */
    val lookupBaseUrl: String
        get() = System.getProperty("ximera.geoLookupUrl") ?: "https://ipwho.is"

    private const val REGIONAL_INDICATOR_A = 0x1F1E6

    private val json = Json { ignoreUnknownKeys = true }

    /** One answer per address for the life of the process. */
    private val cache = ConcurrentHashMap<String, ServerGeoInfo>()

    private val client by lazy {
        createPlatformHttpClient {
            install(HttpTimeout) { requestTimeoutMillis = 5_000 }
        }
    }

    /**
     * The catalog [location] when it is set ("…" is the list's placeholder), else the looked-up
     * country of [address], else whatever was given, or the address itself when that is blank.
     * Never throws for a failed lookup.
     */
    suspend fun resolveDisplayLocation(address: String, location: String): String {
        val given = location.trim()
        if (given.isNotEmpty() && given != "…") return given
        val geo = lookup(address) ?: return given.ifEmpty { address }
        return "${countryCodeToFlag(geo.countryCode)} ${geo.countryName}"
    }

    /** Country of a public IP literal; null for host names, private addresses or a failed lookup. */
    suspend fun lookup(address: String): ServerGeoInfo? {
        val host = address.trim()
        cache[host]?.let { return it }
        if (!isPublicIpLiteral(host)) return null
        val info = try {
            val response = client.get("$lookupBaseUrl/$host")
            if (!response.status.isSuccess()) return null
            val parsed = json.decodeFromString(IpWhoResponse.serializer(), response.bodyAsText())
            val code = parsed.country_code?.trim()?.uppercase().orEmpty()
            if (!parsed.success || code.length != 2) return null
            ServerGeoInfo(countryCode = code, countryName = parsed.country?.trim().orEmpty().ifEmpty { code })
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return null
        }
        cache[host] = info
        return info
    }

    /** "DE" → 🇩🇪; anything but two ASCII letters comes back unchanged. */
    fun countryCodeToFlag(code: String): String {
        val upper = code.trim().uppercase()
        if (upper.length != 2 || !upper.all { it in 'A'..'Z' }) return code
        return buildString {
            for (c in upper) appendCodePoint(REGIONAL_INDICATOR_A + (c - 'A'))
        }
    }

    /** The country code of the first flag emoji in [flag] (🇩🇪 → "DE"), or null when it has none. */
    fun flagToCountryCode(flag: String): String? {
        val points = flag.codePoints().toArray()
        for (i in 0 until points.size - 1) {
            val a = points[i] - REGIONAL_INDICATOR_A
            val b = points[i + 1] - REGIONAL_INDICATOR_A
            if (a in 0..25 && b in 0..25) return "${'A' + a}${'A' + b}"
        }
        return null
    }

    /** Only literal IPs are looked up (no DNS); loopback, private and link-local ones never. */
    private fun isPublicIpLiteral(host: String): Boolean {
        val literal = host.matches(Regex("""\d{1,3}(\.\d{1,3}){3}""")) || host.contains(':')
        if (!literal) return false
        val ip = runCatching { InetAddress.getByName(host) }.getOrNull() ?: return false
        return !(ip.isLoopbackAddress || ip.isSiteLocalAddress || ip.isLinkLocalAddress ||
            ip.isAnyLocalAddress || ip.isMulticastAddress)
    }
}
