package world.invibe.ximera.shared.viewmodel

import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.protocol.TokenDevice

internal class SetDeviceNoteCall(
    private val access: String,
    private val deviceId: String,
    private val note: String,
) {
    /**
     * The arguments are captured up front, and the client's TokenDevice is returned.
     */
    suspend operator fun invoke(client: ControlPlaneClient): TokenDevice {
        return client.setDeviceNote(access, deviceId, note)
    }
}
