package world.invibe.ximera

import androidx.compose.ui.platform.UriHandler
import java.awt.Desktop
import java.net.URI
import stubs.desktop.OpenStandIn

/**
 * Opens links (Telegram bot, privacy policy, inbox links) in the system browser. On a machine
 * with no browser handler the stand-in reports the link instead of the click failing.
 */
object SystemUriHandler : UriHandler {
    override fun openUri(uri: String) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI(uri))
                return
            }
        } catch (_: Exception) {
            // No usable handler; fall through to the stand-in.
        }
        OpenStandIn.open(uri)
    }
}
