/*
 * Fetches the inbox by passing the access value directly to the client's fetchInbox call.
 */
package world.invibe.ximera.shared.viewmodel

import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.protocol.InboxResponse

internal suspend fun refreshInboxFetch(access: String, client: ControlPlaneClient): InboxResponse =
    client.fetchInbox(access)
