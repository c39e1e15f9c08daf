/*
 * Returns a copy of the server with its location replaced by the geo resolver's display location.
 */
package world.invibe.ximera.shared.viewmodel

import world.invibe.ximera.shared.net.ServerGeoResolver
import world.invibe.ximera.shared.protocol.ServerInfo

internal suspend fun resolveServer(server: ServerInfo): ServerInfo {
    val location = ServerGeoResolver.resolveDisplayLocation(server.address, server.location)
    return server.copy(location = location)
}
