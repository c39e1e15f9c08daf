package world.invibe.ximera.shared.inbox

import world.invibe.ximera.controlPlaneUrls
import world.invibe.ximera.shared.net.ControlPlaneClient
import world.invibe.ximera.shared.viewmodel.AppInbox
import world.invibe.ximera.shared.viewmodel.VpnStateHolder

/**
 * Pull-based inbox sync: fetches the inbox once with the saved token and
 * applies the result to [AppInbox]. Does nothing when no token is saved.
 */
object InboxPoller {

    suspend fun pollOnce(urls: List<String> = controlPlaneUrls) {
        val userToken = VpnStateHolder.savedToken.value
        // A blank token, empty or whitespace only, returns before any network call.
        if (userToken.isBlank()) return
        // If fetchInbox throws, applyPoll is skipped and AppInbox keeps its previous state.
        val res = ControlPlaneClient(urls).fetchInbox(userToken)
        AppInbox.applyPoll(res.notifications, res.unread)
    }
}
