package world.invibe.ximera

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.window.awaitApplication
import androidx.compose.ui.window.isTraySupported
import java.awt.Frame
import java.awt.event.WindowEvent
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import stubs.controlplane.ControlPlaneServer
import stubs.controlplane.startControlPlane
import stubs.exit.startExit
import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import world.invibe.ximera.shared.viewmodel.VpnStatus

/**
 * The window and screens as AppContainer joins them, against the replacement control plane on a
 * free loopback port and its exit.
 */
@OptIn(ExperimentalTestApi::class)
class AppTest {
    private lateinit var container: AppContainer

    @BeforeTest
    fun start() {
        server
        // A token saved by an earlier run would skip the sign-in gate.
        VpnStateHolder.setToken("")
        container = AppContainer()
    }

    @AfterTest
    fun stop() {
        container.viewModel.logout()
        container.close()
    }

    companion object {
        /** One control plane for the class: the client keeps the first endpoint list it reads. */
        private val server: ControlPlaneServer by lazy {
            startControlPlane(port = 0).also {
                System.setProperty("ximera.controlPlaneUrls", it.baseUrl)
                System.setProperty("ximera.serverControlPlaneUrls", "127.0.0.2=${it.baseUrl}")
            }
        }
    }

    private fun ComposeUiTest.signIn() {
        setContent { AppContent(container.viewModel, isRu = false) }
        onNodeWithTag("token").performTextInput("sample-token")
        onNodeWithText(Strings.authBtn(false)).performClick()
        waitUntil(timeoutMillis = 20_000) { onAllNodes(hasTestTag("toggle")).fetchSemanticsNodes().isNotEmpty() }
        waitUntil(timeoutMillis = 20_000) { container.viewModel.availableServers.value.isNotEmpty() }
        // The first inbox poll puts a banner above Home's buttons; a click made as it lands misses.
        waitUntil(timeoutMillis = 20_000) { container.viewModel.inboxItems.value.isNotEmpty() }
        waitForIdle()
    }

    @Test
    fun windowIsTitledForASecondStartAndClosingHidesItToTheTrayOrQuits() = runBlocking {
        val app = launch(Dispatchers.Swing) { awaitApplication { World(container) } }
        val window = withTimeout(20_000) {
            while (Frame.getFrames().none { it.isVisible }) delay(100)
            Frame.getFrames().single { it.isVisible }
        }
        // A second start finds the running window by this title to bring it forward.
        assertEquals(DesktopSingleInstance.WINDOW_TITLE, window.title)
        withContext(Dispatchers.Swing) { window.dispatchEvent(WindowEvent(window, WindowEvent.WINDOW_CLOSING)) }
        withTimeout(20_000) {
            if (isTraySupported) {
                while (window.isVisible) delay(100)
                app.cancel()
            }
            // Without a tray (as under Xvfb) closing quits the application.
            app.join()
        }
    }

    @Test
    fun homeStartConnects() = runComposeUiTest {
        startExit(host = "127.0.0.2", udpPort = 7443, tcpPort = 7445).use {
            signIn()
            onNodeWithTag("toggle").performClick()
            waitUntil(timeoutMillis = 20_000) { container.viewModel.status.value == VpnStatus.CONNECTED }
        }
    }

    @Test
    fun serversSheetListsTheCatalog() = runComposeUiTest {
        signIn()
        onNodeWithTag("change").performClick()
        onNodeWithText(Strings.availableNodes(false)).assertExists()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Local exit")).fetchSemanticsNodes().isNotEmpty() }
    }
}
