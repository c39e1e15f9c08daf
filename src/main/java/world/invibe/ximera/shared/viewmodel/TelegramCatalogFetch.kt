package world.invibe.ximera.shared.viewmodel

import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.protocol.CatalogResponse

/**
 * Запрос каталога через [ControlPlaneClient] с токеном доступа [access].
 */
internal suspend fun fetchTelegramCatalog(
    it: ControlPlaneClient,
    access: String,
): CatalogResponse = it.fetchCatalog(access)
