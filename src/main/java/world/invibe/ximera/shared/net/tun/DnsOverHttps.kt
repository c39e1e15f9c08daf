package world.invibe.ximera.shared.net.tun

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.connection
import io.ktor.utils.io.readFully
import io.ktor.utils.io.writeFully
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeout

/**
 * DNS resolver that forwards raw DNS query packets over DoH or plain TCP:53.
 */
object DnsOverHttps {
    /** System property: comma-separated DoH URLs used in place of [defaultEndpoints]. */
    const val ENDPOINTS_PROPERTY = "ximera.doh.endpoints"

    /**
     * System property: comma-separated `host` or `host:port` entries used in place of
     * [defaultTcpResolvers]; a bare host means port 53.
     */
    const val TCP_RESOLVERS_PROPERTY = "ximera.dns.tcpResolvers"

    private val defaultEndpoints = listOf(
        "https://1.1.1.1/dns-query",
        "https://8.8.4.4/dns-query",
        "https://9.9.9.9/dns-query",
        "https://1.0.0.1/dns-query",
        "https://8.8.8.8/dns-query",
    )
    // Plain DNS-over-TCP resolvers tried directly by IP, in order. Each attempt is
    // try/catch-contained and time-boxed (tcpTimeoutMs), so any one failing moves
    // on to the next rather than stalling the resolve.
    private val defaultTcpResolvers = listOf(
        "8.8.8.8",
        "1.1.1.1",
        "9.9.9.9",
        "8.8.4.4",
        "1.0.0.1",
    )
    // Read on every lookup, so a setting made after start still applies.
    private val endpoints: List<String> get() = listSetting(ENDPOINTS_PROPERTY) ?: defaultEndpoints
    private val tcpResolvers: List<String> get() = listSetting(TCP_RESOLVERS_PROPERTY) ?: defaultTcpResolvers

    private fun listSetting(name: String): List<String>? =
        System.getProperty(name)?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.ifEmpty { null }
    private val dnsMessage = ContentType.parse("application/dns-message")
    private const val perEndpointTimeoutMs = 4_000L
    private const val tcpTimeoutMs = 4_000L       // TCP:53 connect + reply read
    private const val maxParallelLookups = 2
    private val client = HttpClient {
        // Non-2xx responses come back instead of throwing, so the status code can be recorded in
        // errors.
        expectSuccess = false
        followRedirects = false
        install(HttpTimeout) {
            requestTimeoutMillis = perEndpointTimeoutMs
            connectTimeoutMillis = perEndpointTimeoutMs
            socketTimeoutMillis = perEndpointTimeoutMs
        }
    }
    /**
     * Created only on first TCP:53 use.
     */
    private val tcpSelector by lazy { SelectorManager(Dispatchers.IO) }
    private val resolveSlots = Semaphore(maxParallelLookups)

    fun shouldStubQuery(dnsQuery: ByteArray, dohEnabled: Boolean): Boolean =
        dnsQuery.isNotEmpty()

    suspend fun resolve(
        dnsQuery: ByteArray,
        dohEnabled: Boolean = true,
    ): ByteArray? = lookup(dnsQuery, dohEnabled)?.packet

    data class Lookup(val packet: ByteArray, val via: String)

    /**
     * Returns a DNS response plus the path that produced it, or a SERVFAIL when
     * every path failed. Returns null for an empty query.
     */
    suspend fun lookup(
        dnsQuery: ByteArray,
        dohEnabled: Boolean = true,
    ): Lookup? {
        if (dnsQuery.isEmpty()) return null
        // Return IPv6 AAAA intents as NODATA before selecting DoH or TCP:53.
        if (DnsAaaaFilter.isAaaaQuery(dnsQuery)) {
            return Lookup(DnsAaaaFilter.nodata(dnsQuery), "local-AAAA-NODATA")
        }
        /**
         * At most two lookups run their network paths at once. AAAA queries are answered before
         * this point and never take a slot.
         */
        return resolveSlots.withPermit {
            val errors = ArrayList<String>(2)
            // With DoH enabled, try DoH first then TCP:53. With it off, TCP:53 first
            // and DoH only as the fallback.
            val lk = if (dohEnabled) {
                resolveOverHttps(dnsQuery, errors) ?: resolveOverTcp(dnsQuery, errors)
            } else {
                resolveOverTcp(dnsQuery, errors) ?: resolveOverHttps(dnsQuery, errors)
            }
            // When every path fails, the caller still gets a SERVFAIL packet, and via lists each
            // host's failure.
            lk ?: Lookup(
                DnsAaaaFilter.servfail(dnsQuery),
                "none ${errors.joinToString(" ").ifEmpty { "no-error-detail" }}",
            )
        }
    }

    private suspend fun resolveOverHttps(dnsQuery: ByteArray, errors: MutableList<String>): Lookup? {
        for (endpoint in endpoints) {
            val host = endpoint.substringAfter("://").substringBefore("/")
            try {
                val response = HttpStatement(
                    HttpRequestBuilder().apply {
                        method = HttpMethod.Post
                        url(endpoint)
                        contentType(dnsMessage)
                        accept(dnsMessage)
                        setBody(dnsQuery)
                    },
                    client,
                ).execute()
                if (!response.status.isSuccess()) {
                    errors.add("doh:$host=http${response.status.value}"); continue
                }
                val body = response.bodyAsBytes()
                if (body.isNotEmpty()) return Lookup(DnsAaaaFilter.stripAaaa(body), "doh:$host")
                errors.add("doh:$host=empty")
            } catch (e: Exception) {
                // TimeoutCancellationException is itself a CancellationException, so it is
                // exempted here and a slow endpoint counts as a failure and moves on. Any other
                // cancellation comes from the caller and must propagate.
                if (e is CancellationException && e !is TimeoutCancellationException) throw e
                errors.add("doh:$host=${shortErr(e)}")
            }
        }
        return null
    }

    private suspend fun resolveOverTcp(dnsQuery: ByteArray, errors: MutableList<String>): Lookup? {
        val framed = tcpQueryFrame(dnsQuery) ?: return null
        for (host in tcpResolvers) {
            try {
                // The timeout covers connect, write and the full reply read together.
                val body = withTimeout(tcpTimeoutMs) { queryDnsOverTcp(host, framed) }
                if (body.isNotEmpty()) return Lookup(DnsAaaaFilter.stripAaaa(body), "tcp:$host")
                errors.add("tcp:$host=empty")
            } catch (e: Exception) {
                // As in the DoH loop, a per-host timeout is recorded and skipped, while
                // cancellation of the caller is rethrown.
                if (e is CancellationException && e !is TimeoutCancellationException) throw e
                errors.add("tcp:$host=${shortErr(e)}")
            }
        }
        return null
    }

    private fun shortErr(e: Exception): String {
        // Keeps error entries on one line and at most 80 chars. A blank message falls back to the
        // class name.
        val m = e.message?.replace('\n', ' ')?.trim().orEmpty().take(80)
        return m.ifEmpty { e::class.simpleName ?: "error" }
    }

    /** RFC 1035 §4.2.2 length prefix for a TCP:53 query. Null if empty or oversized. */
    internal fun tcpQueryFrame(query: ByteArray): ByteArray? {
        // The two-byte prefix could carry up to 65535, but queries are capped at 4096. An empty or
        // larger query skips TCP:53 without recording an error.
        if (query.isEmpty() || query.size > 4096) return null
        val out = ByteArray(2 + query.size)
        // Big-endian length, e.g. a 300-byte query gets prefix bytes 0x01 0x2C.
        out[0] = ((query.size ushr 8) and 0xFF).toByte()
        out[1] = (query.size and 0xFF).toByte()
        query.copyInto(out, 2)
        return out
    }

    internal suspend fun queryDnsOverTcp(host: String, framed: ByteArray): ByteArray {
        val socket = aSocket(tcpSelector).tcp().connect(host.substringBefore(':'), host.substringAfter(':', "53").toInt()) {
            keepAlive = true
            noDelay = true
        }
        try {
            val conn = socket.connection()
            conn.output.writeFully(framed)
            conn.output.flush()
            val lenBuf = ByteArray(2)
            conn.input.readFully(lenBuf)
            val n = ((lenBuf[0].toInt() and 0xFF) shl 8) or (lenBuf[1].toInt() and 0xFF)
            // A zero or over-8192 reply length throws here; the caller records it as this
            // resolver's error and tries the next one.
            require(n in 1..8192) { "dns-tcp length $n" }
            val body = ByteArray(n)
            conn.input.readFully(body)
            return body
        } finally {
            // Runs on every exit, including timeout and a rejected length.
            socket.close()
        }
    }
}
