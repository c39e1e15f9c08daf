/*
 * Pairs server info with an optional ping, a reachability status starting at PINGING, and a flag
 * for whether a ping result has arrived.
 */
package world.invibe.ximera.shared.viewmodel

import world.invibe.ximera.shared.protocol.ServerInfo

data class ServerWithPing(
    val info: ServerInfo,
    val ping: Long? = null,
    val status: ServerReachabilityStatus = ServerReachabilityStatus.PINGING,
    val hasPingResult: Boolean = false,
)
