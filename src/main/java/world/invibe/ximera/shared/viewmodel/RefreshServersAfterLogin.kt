/*
 * Reloads this view model's server list by calling its fetchServers.
 */
package world.invibe.ximera.shared.viewmodel

internal suspend fun VpnViewModel.refreshServersAfterLogin() {
    fetchServers()
}
