package world.invibe.ximera.shared.viewmodel

import world.invibe.ximera.InstalledApp
import world.invibe.ximera.listInstalledApps

/**
 * Enumerates installed apps via [listInstalledApps]. Non-suspending under the hood but
 * wrapped here so it can run inside the coroutine of [VpnViewModel.refreshInstalledApps].
 */
internal suspend fun refreshInstalledAppsList(): List<InstalledApp> = listInstalledApps()
