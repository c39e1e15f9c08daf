/*
 * Delegates handshake and probe of one connection attempt to
 * XimeraClient.startOnIoHandshakeAndProbe, passing every argument through by name, and returns its
 * pair unchanged.
 */
package world.invibe.ximera.shared

import world.invibe.ximera.shared.crypto.CryptoManager
import world.invibe.ximera.shared.net.ConnectAttempt
import world.invibe.ximera.shared.net.DataPlaneClient
import world.invibe.ximera.shared.protocol.SessionParameters
import world.invibe.ximera.shared.protocol.SniDomain

/**
 * Adds no logic of its own, so any failure or cancellation from the callee reaches the caller
 * directly.
 */
internal suspend fun probeWinner(
    attempt: ConnectAttempt,
    params: SessionParameters,
    sniDomains: List<SniDomain>,
    sendTicket: Boolean,
    crypto: CryptoManager,
    client: XimeraClient,
): Pair<ConnectAttempt, DataPlaneClient> =
    XimeraClient.startOnIoHandshakeAndProbe(
        params = params,
        sniDomains = sniDomains,
        sendTicket = sendTicket,
        crypto = crypto,
        client = client,
        attempt = attempt,
    )
