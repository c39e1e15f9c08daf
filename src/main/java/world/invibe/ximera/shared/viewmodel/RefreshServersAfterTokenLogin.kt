package world.invibe.ximera.shared.viewmodel

private suspend fun VpnViewModel.refreshServersAfterTokenLogin() {
    // Same refetch as after credential login, kept as a separate entry point.
    fetchServers()
}
