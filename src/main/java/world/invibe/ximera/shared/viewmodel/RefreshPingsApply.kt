/*
 * Forwards one group's ping result to the view model's addresses.
 */
package world.invibe.ximera.shared.viewmodel

internal suspend fun refreshPingsApply(viewModel: VpnViewModel, addresses: List<String>, ping: Long?) {
    viewModel.applyPingToAddresses(addresses, ping)
}
