/*
 * Asks the control-plane client for the SNI domain list, authenticated with the client's token.
 */
package world.invibe.ximera.shared

import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.protocol.SniDomain

internal suspend fun fetchSniDomains(
    client: XimeraClient,
    cpClient: ControlPlaneClient,
): List<SniDomain> = cpClient.getSniDomains(client.token)
