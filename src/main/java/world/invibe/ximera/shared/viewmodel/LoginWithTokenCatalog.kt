/*
 * Fetches the catalog for an entered token by delegating straight to the client's fetchCatalog
 * call.
 */
package world.invibe.ximera.shared.viewmodel

import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.protocol.CatalogResponse

internal suspend fun ControlPlaneClient.loginWithTokenCatalog(inputToken: String): CatalogResponse =
    fetchCatalog(inputToken)
