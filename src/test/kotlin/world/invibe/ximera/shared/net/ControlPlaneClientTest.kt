/*
 * Calls ControlPlaneClient against a replacement control plane loaded from the default settings
 * file on an ephemeral port. Each test gets its own server, which is closed after the test.
 */
package world.invibe.ximera.shared.net

import java.io.File
import java.util.Properties
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import stubs.controlplane.ReplacementSettings
import stubs.controlplane.startControlPlane

/** The client's control-plane calls against the replacement control plane on a free loopback port. */
class ControlPlaneClientTest {
    private val server = startControlPlane(
        "127.0.0.1", 0,
        ReplacementSettings(Properties().apply { File(ReplacementSettings.DEFAULT_FILE).reader().use(::load) }),
    )
    private val client = ControlPlaneClient(server.baseUrl)

    @AfterTest
    fun stop() {
        server.close()
    }

    @Test
    fun guestTokenCannotAuthenticate() = runBlocking {
        // The token `guest-token` must end in GuestTokenException and not a session.
        assertFailsWith<GuestTokenException> { client.authenticate("guest-token", null) }
        // assertFailsWith returns the exception; ending with Unit makes the test function return
        // Unit, as JUnit requires.
        Unit
    }
}
