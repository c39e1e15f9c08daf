package world.invibe.ximera.shared.net

import kotlinx.serialization.Serializable
import world.invibe.ximera.shared.protocol.ServerInfo

/**
 * A snapshot of the endpoint list: the control-plane URLs, the per-server
 * control-plane URLs and the server catalog. Every field is optional when
 * decoding and falls back to its empty default.
 *
 * @property ts the snapshot's timestamp; 0 when the payload carries none.
 */
@Serializable
data class EndpointSnapshot(
    val ts: Long = 0,
    val controlPlaneUrls: List<String> = emptyList(),
    val serverControlPlaneUrls: Map<String, String> = emptyMap(),
    val catalog: List<ServerInfo> = emptyList()
)
