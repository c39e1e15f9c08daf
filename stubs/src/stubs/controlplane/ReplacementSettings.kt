// Stand-in for the VPN's own server (replacement, for local runs and tests): the settings of the
// replacement control plane, read from stubs/replacement-server.properties.
package stubs.controlplane

import java.io.File
import java.util.Properties
import world.invibe.ximera.shared.protocol.InboxNotification
import world.invibe.ximera.shared.protocol.RoutingRule
import world.invibe.ximera.shared.protocol.ServerInfo
import world.invibe.ximera.shared.protocol.SniDomain
import world.invibe.ximera.shared.protocol.TokenDevice

/** What the replacement control plane knows: tokens, logins, exits, devices, inbox items. */
class ReplacementSettings(private val props: Properties) {
    private fun value(key: String): String = props.getProperty(key).orEmpty().trim()

    private fun list(key: String): List<String> =
        value(key).split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /** `a:b:token` triples keyed by `a:b`. */
    private fun triples(key: String): Map<String, String> =
        list(key).mapNotNull { entry ->
            val parts = entry.split(':')
            if (parts.size != 3) null else "${parts[0]}:${parts[1]}" to parts[2]
        }.toMap()

    /** Keys `prefix<token>.<id>` → (token, id, `|`-separated fields). */
    private fun entries(prefix: String): List<Triple<String, String, List<String>>> =
        props.stringPropertyNames().filter { it.startsWith(prefix) }.sorted().mapNotNull { key ->
            val rest = key.removePrefix(prefix)
            val token = rest.substringBeforeLast('.', "")
            val id = rest.substringAfterLast('.')
            if (token.isEmpty() || id.isEmpty()) null
            else Triple(token, id, props.getProperty(key).split('|').map { it.trim() })
        }

    val tokens: Set<String> = list("tokens").toSet()
    val guestTokens: Set<String> = list("guestTokens").toSet()
    val logins: Map<String, String> = triples("logins")
    val oauth: Map<String, String> = triples("oauth")
    val telegramLinked: Set<String> = list("telegramLinked").toSet()
    val telegramBot: String = value("telegramBot")
    val controlPlaneUrls: List<String> = list("controlPlaneUrls")
    val usedBytes: Long = value("usedBytes").toLongOrNull() ?: 0L
    val trafficLimit: Long = value("trafficLimit").toLongOrNull() ?: 0L
    val trafficHistory: List<Long> = list("trafficHistory").mapNotNull { it.toLongOrNull() }
    val bootstrapTxtNames: List<String> = list("bootstrapTxtNames")
    val bootstrapChannels: List<String> = list("bootstrapChannels")
    val feedbackDir: File? = value("feedbackDir").takeIf { it.isNotEmpty() }?.let(::File)
    val ticketKey: ByteArray = value("ticketKey").encodeToByteArray()

    /** Where the control plane listens (`host:port`), or null for none. */
    val controlPlane: Pair<String, Int>? = value("controlPlane").takeIf { it.isNotEmpty() }?.let {
        it.substringBeforeLast(':') to it.substringAfterLast(':').toInt()
    }

    /** The exits this program starts, each as `address|udpPort|tcpPort`. */
    val exits: List<Triple<String, Int, Int>> = list("exits").map { ports(it) }

    /** Where the DNS resolver listens (`host|dohPort|tcpPort`), or null for none. */
    val dnsResolver: Triple<String, Int, Int>? = value("dnsResolver").takeIf { it.isNotEmpty() }?.let { ports(it) }

    private fun ports(entry: String): Triple<String, Int, Int> {
        val p = entry.split('|').map { it.trim() }
        return Triple(p[0], p[1].toInt(), p[2].toInt())
    }

    val servers: List<ServerInfo> = list("servers").mapNotNull { entry ->
        val p = entry.split('|').map { it.trim() }
        val port = p.getOrNull(1)?.toIntOrNull() ?: return@mapNotNull null
        ServerInfo(address = p[0], port = port, location = p.getOrNull(3).orEmpty(), tcpPort = p.getOrNull(2)?.toIntOrNull())
    }

    val sniDomains: List<SniDomain> = list("sniDomains").map { entry ->
        SniDomain(entry.substringBefore('|').trim(), entry.substringAfter('|', "100").trim().toIntOrNull() ?: 100)
    }

    val routingRules: List<RoutingRule> = list("routingRules").map { entry ->
        RoutingRule(pattern = entry.substringBefore('|').trim(), ruleType = entry.substringAfter('|', "").trim())
    }

    /** Devices registered per token before any client called. */
    val devices: List<Pair<String, TokenDevice>> = entries("device.").map { (token, id, f) ->
        token to TokenDevice(
            deviceId = id,
            platform = f.getOrElse(0) { "" },
            osName = f.getOrElse(1) { "" },
            deviceModel = f.getOrElse(2) { "" },
            note = f.getOrElse(3) { "" },
        )
    }

    /** Inbox items per token. */
    val inbox: List<Pair<String, InboxNotification>> = entries("inbox.").mapNotNull { (token, id, f) ->
        val n = id.toLongOrNull() ?: return@mapNotNull null
        token to InboxNotification(
            id = n,
            title = f.getOrElse(0) { "" },
            body = f.getOrElse(1) { "" },
            createdAt = f.getOrElse(2) { "" },
        )
    }

    companion object {
        /** The settings file shipped in stubs/. */
        const val DEFAULT_FILE = "stubs/replacement-server.properties"

        fun load(file: File = File(DEFAULT_FILE)): ReplacementSettings =
            ReplacementSettings(Properties().apply { file.reader(Charsets.UTF_8).use { load(it) } })
    }
}
