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
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import stubs.controlplane.ControlPlaneServer
import stubs.controlplane.startControlPlane
import stubs.exit.startExit
import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import world.invibe.ximera.shared.viewmodel.VpnStatus

/**
 * The screens as AppContainer joins them, against the replacement control plane on a free
 * loopback port and its exit.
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
        waitForIdle()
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
