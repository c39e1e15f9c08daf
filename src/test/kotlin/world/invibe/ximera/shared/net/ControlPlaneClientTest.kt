package world.invibe.ximera.shared.net

import io.ktor.client.plugins.ResponseException
import java.io.File
import java.nio.file.Files
import java.util.Properties
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.controlplane.ReplacementSettings
import stubs.controlplane.startControlPlane
import world.invibe.ximera.shared.protocol.FeedbackRequest

/** The client's control-plane calls against the replacement control plane on a free loopback port. */
class ControlPlaneClientTest {
    private val feedbackDir = Files.createTempDirectory("feedback").toFile()
    private val server = startControlPlane(
        "127.0.0.1", 0,
        ReplacementSettings(Properties().apply {
            File(ReplacementSettings.DEFAULT_FILE).reader().use(::load)
            setProperty("feedbackDir", feedbackDir.path)
        }),
    )
    private val client = ControlPlaneClient(server.baseUrl)

    @AfterTest
    fun stop() {
        server.close()
        feedbackDir.deleteRecursively()
    }

    @Test
    fun knownTokenSignsInAndListsItsServers() = runBlocking {
        val catalog = client.fetchCatalog("sample-token")
        assertEquals(listOf("127.0.0.2"), catalog.servers.map { it.address })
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
    fun deviceNoteIsSavedAndUnknownDeviceRefused() = runBlocking {
        assertEquals("Mine", client.setDeviceNote("sample-token", "phone-01", "Mine").note)
        val devices = client.listDevices("sample-token").devices.associateBy { it.deviceId }
        assertEquals("Mine", devices.getValue("phone-01").displayName())
        val missing = assertFailsWith<Exception> { client.setDeviceNote("sample-token", "no-such-device", "x") }
        assertEquals("Device is not registered", missing.message)
    }

    @Test
    fun inboxAckMarksItemsRead() = runBlocking {
        assertEquals(2, client.fetchInbox("sample-token").unread)
        client.ackInbox("sample-token", listOf(1L))
        val after = client.fetchInbox("sample-token")
        assertEquals(1, after.unread)
        assertTrue(after.notifications.single { it.id == 1L }.read)
    }

    @Test
    fun feedbackReachesTheServer() = runBlocking {
        val res = client.sendFeedback(FeedbackRequest(description = "No traffic", logs = "log line", token = "sample-token"))
        assertEquals("No traffic", server.feedback.single().description)
        assertTrue(File(feedbackDir, "${res.reportId}.json").isFile)
    }

    @Test
    fun bindTicketOpensTheBot() = runBlocking {
        val ticket = client.createTelegramBindTicket("sample-token")
        assertEquals("https://t.me/ExampleAssistant?start=${ticket.code}", ticket.url)
    }
}
