package world.invibe.ximera.shared.net

import io.ktor.client.plugins.ResponseException
import java.io.File
import java.util.Properties
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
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
    fun refusedAndGuestTokensGiveTheClientsErrors() = runBlocking {
        val refused = assertFailsWith<ResponseException> { client.fetchCatalog("unknown-token") }
        assertEquals(401, refused.response.status.value)
        assertTrue(client.fetchCatalog("guest-token").guest)
        assertFailsWith<GuestTokenException> { client.authenticate("guest-token", null) }
        Unit
    }

    @Test
    fun unknownDeviceNoteIsRefused() = runBlocking {
        val missing = assertFailsWith<Exception> { client.setDeviceNote("sample-token", "no-such-device", "x") }
        assertEquals("Device is not registered", missing.message)
    }
}
