/*
 * Runs one stealth connection attempt through XimeraClient.startOnIoTryStealthAttemptOneShot and
 * pairs the resulting data-plane client with the same attempt it was given.
 */
package world.invibe.ximera.shared

import kotlin.jvm.internal.Ref

import world.invibe.ximera.shared.crypto.CryptoManager
import world.invibe.ximera.shared.net.ConnectAttempt
import world.invibe.ximera.shared.net.DataPlaneClient
import world.invibe.ximera.shared.protocol.SessionParameters
import world.invibe.ximera.shared.protocol.SniDomain

internal suspend fun stealthAttempt(
    exclude: Set<String>,
    attempt: ConnectAttempt,
    sniDomains: List<SniDomain>,
    lastSni: Ref.ObjectRef<String?>,
    sendTicket: Boolean,
    attemptParams: SessionParameters,
    params: SessionParameters,
    crypto: CryptoManager,
    client: XimeraClient,
): Pair<ConnectAttempt, DataPlaneClient> =
    attempt to XimeraClient.startOnIoTryStealthAttemptOneShot(
        attempt = attempt,
        sniDomains = sniDomains,
        lastSni = lastSni,
        sendTicket = sendTicket,
        attemptParams = attemptParams,
        params = params,
        crypto = crypto,
        client = client,
        exclude = exclude,
    )
