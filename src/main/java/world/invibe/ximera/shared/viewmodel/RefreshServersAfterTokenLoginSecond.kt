package world.invibe.ximera.shared.viewmodel

private suspend fun refreshServersAfterTokenLoginSecond(viewModel: VpnViewModel) {
    // Plain-parameter form of the token-login refetch; behaves identically.
    viewModel.fetchServers()
}
