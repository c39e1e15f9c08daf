/*
 * Loads the device list for the access token by delegating to the client's listDevices.
 */
package world.invibe.ximera.shared.viewmodel

import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.protocol.DevicesResponse

internal suspend fun ControlPlaneClient.refreshDevicesResponse(access: String): DevicesResponse =
    listDevices(access)
