package world.invibe.ximera.shared.net

import world.invibe.ximera.shared.protocol.ServerInfo

/**
 * One connection attempt: the target server, whether stealth mode is used, and a description.
 */
data class ConnectAttempt(
    val server: ServerInfo,
    val useStealth: Boolean,
    val description: String,
)
