package world.invibe.ximera.shared.viewmodel

import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.protocol.CatalogResponse

/**
 * Запрос каталога через [ControlPlaneClient] с токеном доступа [access].
 */
internal suspend fun fetchTelegramCatalog(
    client: ControlPlaneClient,
    access: String,
): CatalogResponse = client.fetchCatalog(access)
