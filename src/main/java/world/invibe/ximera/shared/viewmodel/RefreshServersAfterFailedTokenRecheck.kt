/*
 * Reloads the given view model's server list by calling its fetchServers.
 */
package world.invibe.ximera.shared.viewmodel

internal suspend fun refreshServersAfterFailedTokenRecheck(viewModel: VpnViewModel) {
    viewModel.fetchServers()
}
