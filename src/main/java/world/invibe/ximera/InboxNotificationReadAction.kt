package world.invibe.ximera

import world.invibe.ximera.shared.protocol.InboxNotification
import world.invibe.ximera.shared.viewmodel.VpnViewModel

/** Marks the notice as read when it is still unread. */
internal class InboxNotificationReadAction(
    private val notice: InboxNotification,
    private val viewModel: VpnViewModel,
) : () -> Unit {
    override fun invoke() {
        // Already-read notices send nothing, so repeated taps make no further calls.
        if (!notice.read) viewModel.markInboxRead(listOf(notice.id))
    }
}
