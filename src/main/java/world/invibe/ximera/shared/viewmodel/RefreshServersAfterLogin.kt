package world.invibe.ximera.shared.viewmodel

private suspend fun VpnViewModel.refreshServersAfterLogin() {
    // Suspends until fetchServers returns; nothing else runs after login here.
    fetchServers()
}
