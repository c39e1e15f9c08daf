/*
 * Delegates to BootstrapChannels.refreshFromKnownControlPlanes with no extra logic or error
 * handling.
 */
package world.invibe.ximera.shared.viewmodel

import world.invibe.ximera.shared.net.BootstrapChannels

internal suspend fun refreshBootstrapChannels() {
    BootstrapChannels.refreshFromKnownControlPlanes()
}
