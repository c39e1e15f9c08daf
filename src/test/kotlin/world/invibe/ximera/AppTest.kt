package world.invibe.ximera

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import stubs.controlplane.ControlPlaneServer
import stubs.controlplane.startControlPlane
import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import world.invibe.ximera.shared.viewmodel.VpnStatus

/**
 * The screens as AppContainer joins them, against the replacement control plane on a free
 * loopback port.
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
    fun signInGateRefusesAnEmptyToken() = runComposeUiTest {
        setContent { AppContent(container.viewModel, isRu = false) }
        onNodeWithText(Strings.authBtn(false)).performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("error")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("token").assertExists()
    }

    @Test
    fun homeStartRequestsAConnection() = runComposeUiTest {
        signIn()
        onNodeWithTag("toggle").performClick()
        waitUntil(timeoutMillis = 10_000) { container.viewModel.status.value != VpnStatus.DISCONNECTED }
        assertNotEquals(VpnStatus.DISCONNECTED, container.viewModel.status.value)
    }

    @Test
    fun settingsOpensAndSavesTheTheme() = runComposeUiTest {
        signIn()
        onNodeWithTag("settings").performClick()
        onNodeWithTag("settingsPane").assertExists()
        onNodeWithText(Strings.themeLight(false)).performSemanticsAction(SemanticsActions.OnClick)
        assertEquals("light", container.viewModel.theme.value)
        container.viewModel.setTheme("system")
    }

    @Test
    fun serversSheetListsTheCatalog() = runComposeUiTest {
        signIn()
        onNodeWithTag("change").performClick()
        onNodeWithText(Strings.availableNodes(false)).assertExists()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Local exit")).fetchSemanticsNodes().isNotEmpty() }
    }
}
