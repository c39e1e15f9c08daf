package world.invibe.ximera.shared

import java.util.Properties
import world.invibe.ximera.shared.protocol.ServerInfo

/**
 * Build-time server lists, shipped as the resource `deploy-servers.properties` next to this class.
 *
 * Each key may be overridden by the system property `ximera.<key>`, so a run can point the client
 * elsewhere without a rebuild. Values are read on every access, so a property set later still
 * counts.
 */
object DeployServersGenerated {
    private const val RESOURCE = "deploy-servers.properties"
    private const val PROPERTY_PREFIX = "ximera."

    private val bundled: Properties by lazy {
        Properties().apply {
            DeployServersGenerated::class.java.getResourceAsStream(RESOURCE)?.use { input ->
                load(input.reader(Charsets.UTF_8))
            }
        }
    }

    /** The raw value of [key]: the system property when set, else the bundled one, else "". */
    internal fun setting(key: String): String =
        System.getProperty(PROPERTY_PREFIX + key) ?: bundled.getProperty(key) ?: ""

    /** Comma-separated list; blanks are dropped. */
    internal fun list(key: String): List<String> =
        setting(key).split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /** Comma-separated `key=value` pairs; entries without a value are dropped. */
    internal fun map(key: String): Map<String, String> =
        list(key).mapNotNull { entry ->
            val k = entry.substringBefore('=').trim()
            val v = entry.substringAfter('=', "").trim()
            if (k.isEmpty() || v.isEmpty()) null else k to v
        }.toMap()

    /** Servers written as `address|udpPort|tcpPort|location`; a blank tcpPort means none. */
    private fun servers(key: String): List<ServerInfo> =
        list(key).mapNotNull { entry ->
            val parts = entry.split('|').map { it.trim() }
            val port = parts.getOrNull(1)?.toIntOrNull() ?: return@mapNotNull null
            ServerInfo(
                address = parts[0],
                port = port,
                location = parts.getOrNull(3).orEmpty(),
                tcpPort = parts.getOrNull(2)?.toIntOrNull(),
            )
        }

    /** Control-plane base URLs. */
    val controlPlaneUrls: List<String> get() = list("controlPlaneUrls")

    /** Exit address → its own control-plane base URL. */
    val serverControlPlaneUrls: Map<String, String> get() = map("serverControlPlaneUrls")

    /** Every exit the build knows; looked up by address when merging a control-plane catalog. */
    val catalogServers: List<ServerInfo> get() = servers("catalogServers")

    /** Exits listed when the control plane gives none. */
    val publicCatalogServers: List<ServerInfo> get() = servers("publicCatalogServers")

    /** DNS names whose TXT records carry a signed bootstrap manifest. */
    val bootstrapDohTxtNames: List<String> get() = list("bootstrapDohTxtNames")

    /** URLs serving a signed bootstrap manifest. */
    val bootstrapHttpsUrls: List<String> get() = list("bootstrapHttpsUrls")

    /** Public channels whose page carries a signed bootstrap manifest. */
    val bootstrapTelegramChannels: List<String> get() = list("bootstrapTelegramChannels")
}
