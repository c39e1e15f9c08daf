/*
 * Calls this view model's fetchServers; any exception propagates to the caller.
 */
package world.invibe.ximera.shared.viewmodel

internal suspend fun VpnViewModel.refreshServersAfterTokenLogin() {
    fetchServers()
}
