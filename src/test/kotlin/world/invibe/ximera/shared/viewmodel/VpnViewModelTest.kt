package world.invibe.ximera.shared.viewmodel

import androidx.lifecycle.viewModelScope
import java.io.File
import java.nio.file.Files
import java.util.Properties
import java.util.concurrent.Executors
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import stubs.controlplane.ControlPlaneServer
import stubs.controlplane.ReplacementSettings
import stubs.controlplane.startControlPlane
import stubs.desktop.SystemSettingsStandIn
import stubs.exit.startExit
import world.invibe.ximera.AppContainer
import world.invibe.ximera.shared.util.getSettingsManager
import world.invibe.ximera.shared.viewmodel.VpnViewModel.BugReportState
import world.invibe.ximera.shared.viewmodel.VpnViewModel.DiagnosticStatus
import world.invibe.ximera.shared.viewmodel.VpnViewModel.SpeedTestPhase

/** The view model as the app holds it, in an AppContainer, against the replacement control plane started here. */
class VpnViewModelTest {
    /**
     * State shared by every test; the server and the dispatcher live from BeforeAll to AfterAll.
     */
    companion object {
        private lateinit var server: ControlPlaneServer
        /**
         * A single thread acts as the main dispatcher. A test can run on it with runBlocking(main)
         * and so be serialized with the view model's main-thread work.
         */
        private val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        /**
         * Read when the class loads, before the scratch home replaces it, so teardown can put it
         * back.
         */
        private val userHome = System.getProperty("user.home")

        @JvmStatic
        @BeforeAll
        @OptIn(ExperimentalCoroutinesApi::class)
        fun startControlPlane() {
            // Settings and session logs go to a scratch home (when this JVM has not opened them yet).
            val home = Files.createTempDirectory("ximera-home").toString()
            System.setProperty("java.util.prefs.userRoot", home)
            System.setProperty("user.home", home)
            // Starts from the replacement server's default settings file and overrides the catalog
            // and account values these tests assert on.
            val props = Properties().apply {
                File(ReplacementSettings.DEFAULT_FILE).reader().use { load(it) }
                setProperty("controlPlaneUrls", "")
                setProperty("feedbackDir", "")
                // An exit of its own, apart from a replacement server that may be running.
                setProperty("servers", "127.0.0.5|7443|7445|Test exit")
                setProperty("usedBytes", "25000000")
                setProperty("trafficLimit", "100000000")
                // Twenty days of 1,000,000 bytes each, so a 30-day window totals 20,000,000.
                setProperty("trafficHistory", List(20) { "1000000" }.joinToString(","))
                // Same value as the token the tests sign in with, which the Telegram test later
                // sees as linked.
                setProperty("telegramLinked", "sample-token")
            }
            // Port 0 lets the server take a free port; the properties below carry its baseUrl.
            server = startControlPlane(port = 0, settings = ReplacementSettings(props))
            System.setProperty("ximera.controlPlaneUrls", server.baseUrl)
            System.setProperty("ximera.speedtest.url", server.baseUrl)
            System.setProperty("ximera.sniLabels", "127.0.0.5=edge")
            // Set after the properties, so viewModelScope work in every container runs on the
            // single main thread.
            Dispatchers.setMain(main)
        }

        @JvmStatic
        @AfterAll
        @OptIn(ExperimentalCoroutinesApi::class)
        fun stopControlPlane() {
            // Main is reset before its executor is closed, and the properties set at start are
            // cleared.
            server.close()
            Dispatchers.resetMain()
            main.close()
            System.clearProperty("ximera.controlPlaneUrls")
            System.clearProperty("ximera.speedtest.url")
            System.clearProperty("ximera.sniLabels")
            System.setProperty("user.home", userHome)
        }
    }

    /**
     * Every container a test builds, so signOut can close each one.
     */
    private val containers = mutableListOf<AppContainer>()

    private fun newViewModel() = AppContainer().also { containers += it }.viewModel

    /**
     * StateFlow.first returns at once if the current value already matches. Otherwise it waits up
     * to 20 s, and the timeout fails the test.
     */
    private fun <T> await(flow: StateFlow<T>, done: (T) -> Boolean): T =
        runBlocking { withTimeout(20_000) { flow.first(done) } }

    /**
     * Signs in with the token the server accepts and returns only once both the login flag and the
     * saved token show it.
     */
    private fun signedIn(): VpnViewModel = newViewModel().apply {
        loginWithToken("sample-token")
        await(isLoggedIn) { it }
        // A token checked before shows as signed in just before it is saved.
        await(savedToken) { it == "sample-token" }
    }

    /** Picks the test exit and presses Start; the container turns the trigger into the connect. */
    private fun VpnViewModel.connectToTestExit() {
        // Waits until the catalog lists the test exit, then picks it by hand.
        selectServer(await(availableServers) { l -> l.any { it.info.address == "127.0.0.5" } }
            .first { it.info.address == "127.0.0.5" }.info)
        toggleConnection()
    }

    @AfterTest
    fun signOut() {
        // Jobs are collected before close, so they can still be joined after the containers are
        // gone.
        val jobs = containers.map { it.viewModel.viewModelScope.coroutineContext.job }
        containers.forEach { it.close() }
        // What the cleared models still do on their way out must not reach the next test.
        runBlocking { withTimeoutOrNull(10_000) { jobs.forEach { it.join() } } }
        // VpnStateHolder and AppInbox outlive the containers, so their flags, token and inbox are
        // reset by hand.
        VpnStateHolder.setKillSwitchEnabled(false)
        VpnStateHolder.setAutoSendCrashReports(false)
        VpnStateHolder.setToken("")
        AppInbox.clear()
    }

    @Test
    fun emptyTokenIsRefusedAndAKnownTokenSignsInAndOut() {
        val vm = newViewModel()
        // An empty token is refused with an error and leaves the model signed out.
        vm.loginWithToken("")
        assertEquals("Invalid token", await(vm.errorMessage) { it != null })
        assertFalse(vm.isLoggedIn.value)

        vm.loginWithToken("sample-token")
        await(vm.isLoggedIn) { it }
        assertEquals("sample-token", vm.savedToken.value)
        // A refused token puts the signed-in one back.
        vm.loginWithToken("wrong-token")
        assertEquals("Invalid token", await(vm.errorMessage) { it != null })
        assertEquals("sample-token", vm.savedToken.value)
        // Logout clears both the login flag and the saved token.
        vm.logout()
        assertFalse(vm.isLoggedIn.value)
        assertEquals("", vm.savedToken.value)
    }

    @Test
    fun catalogServersArePickedByHandAndByAutoSelect() {
        val vm = signedIn()
        val server = await(vm.availableServers) { list -> list.any { it.info.address == "127.0.0.5" } }
            .first { it.info.address == "127.0.0.5" }.info
        // Every endpoint gets a ping result (ONLINE with its time, or OFFLINE).
        await(vm.availableServers) { list -> list.all { it.hasPingResult && it.status != ServerReachabilityStatus.PINGING } }
        vm.selectServer(server)
        assertEquals(server, vm.selectedServer.value)
        assertFalse(vm.autoSelectLocation.value)
        // A hand pick turns auto-select off and is stored as the last server address.
        assertEquals("127.0.0.5", VpnStateHolder.lastServerAddress.value)

        // Auto-select must choose what pickBestLocation chooses from the same list, which is why
        // every ping had to finish first.
        vm.selectAutoLocation()
        assertTrue(vm.autoSelectLocation.value)
        assertEquals(pickBestLocation(vm.availableServers.value)?.info, vm.selectedServer.value)
    }

    @Test
    fun connectsAndDisconnectsThroughTheContainer() {
        // use closes the exit after the block; the ports match the servers property.
        startExit(host = "127.0.0.5", udpPort = 7443, tcpPort = 7445).use {
            val vm = signedIn()
            vm.connectToTestExit()
            await(vm.status) { it == VpnStatus.CONNECTED }
            // Waits for the duration counter to tick and for a full-chain latency to be measured;
            // disconnecting sets the latency back to null.
            await(vm.connectionDurationSec) { it >= 1 }
            await(vm.fullChainLatency) { it != null }

            vm.toggleConnection()
            await(vm.status) { it == VpnStatus.DISCONNECTED }
            await(vm.fullChainLatency) { it == null }
        }
    }

    @Test
    fun settingsArePersistedForTheNextLaunch() {
        // Local settings need no sign-in.
        val vm = newViewModel()
        vm.setUseFragmentation(true)
        vm.setPreferredIpType("auto")
        // The padded DNS address is stored trimmed, as the read-back below expects.
        vm.setCustomDns(" 9.9.9.9 ")
        vm.setDohEnabled(false)
        vm.setTheme("dark")
        vm.setLanguage("en")
        // A new settings manager reads what the next launch's VpnStateHolder starts from.
        val next = getSettingsManager()
        assertTrue(next.getBoolean("use_fragmentation", false))
        assertEquals("auto", next.getString("preferred_ip_type", ""))
        assertEquals("9.9.9.9", next.getString("custom_dns", ""))
        assertFalse(next.getBoolean("doh_enabled", true))
        assertEquals("dark", next.getString("app_theme", ""))
        assertEquals("en", next.getString("app_language", ""))
    }

    @Test
    fun excludedAppsAndRoutesAreAddedAndRemoved() {
        val vm = newViewModel()
        vm.addExcludedApp("C:\\Games\\game.exe")
        vm.addExcludedRoute("203.0.113.0/24")
        assertTrue("C:\\Games\\game.exe" in vm.excludedApps.value)
        assertTrue("203.0.113.0/24" in vm.excludedRoutes.value)
        vm.removeExcludedApp("C:\\Games\\game.exe")
        vm.removeExcludedRoute("203.0.113.0/24")
        assertFalse("C:\\Games\\game.exe" in vm.excludedApps.value)
        assertFalse("203.0.113.0/24" in vm.excludedRoutes.value)
    }

    @Test
    fun diagnosticsAndConnectionTestReachTheirResults() {
        val vm = signedIn()
        await(vm.selectedServer) { it != null }
        vm.runDiagnostics()
        // All three steps must end in SUCCESS or ERROR, but only the first two must succeed.
        val steps = await(vm.diagnosticResults) { steps ->
            steps.size == 3 && steps.all { it.status == DiagnosticStatus.SUCCESS || it.status == DiagnosticStatus.ERROR }
        }
        assertEquals(DiagnosticStatus.SUCCESS, steps[0].status)
        assertEquals(DiagnosticStatus.SUCCESS, steps[1].status)

        // The connection test targets the control plane itself and must log a line starting with
        // OK: HTTP 200.
        vm.runConnectionTest(server.baseUrl)
        await(vm.testLogs) { logs -> logs.any { it.startsWith("OK: HTTP 200") } }
    }

    @Test
    fun speedTestFinishesAgainstTheConfiguredHost() {
        // No sign-in is needed: the speed test goes to the host set by ximera.speedtest.url, which
        // is the control plane.
        val vm = newViewModel()
        vm.runSpeedTest()
        await(vm.speedTestPhase) { it == SpeedTestPhase.DONE }
        // assertNotNull returns its argument, so result is non-null from here on.
        val result = assertNotNull(vm.speedTestResult.value)
        assertNotNull(result.downloadMbps)
        assertNotNull(result.uploadMbps)
        assertNotNull(result.latencyMs)
    }

    @Test
    fun devicesAreListedAndANoteIsSaved() {
        val vm = signedIn()
        vm.refreshDevices()
        // The list must include laptop-01, which the replacement control plane serves.
        await(vm.tokenDevices) { list -> list.any { it.deviceId == "laptop-01" } }
        val saved = CompletableDeferred<Boolean>()
        // The callback reports success, and the saved note then shows in the device list.
        vm.saveDeviceNote("laptop-01", "Home laptop") { saved.complete(it) }
        assertTrue(runBlocking { withTimeout(20_000) { saved.await() } })
        assertEquals("Home laptop", vm.tokenDevices.value.first { it.deviceId == "laptop-01" }.note)
    }

    @Test
    fun inboxIsFetchedAndMarkedRead() {
        val vm = signedIn()
        // Signing in fetches two inbox items, both unread.
        val items = await(vm.inboxItems) { it.size == 2 }
        await(vm.inboxUnread) { it == 2 }
        // On the main thread, so a poll still in flight from the sign-in lands before or after.
        runBlocking(main) {
            vm.markInboxRead(listOf(items[0].id))
            assertEquals(1, vm.inboxUnread.value)
            // Opening an item's link also marks it read, which leaves none unread.
            vm.openInboxLink(items[1])
            assertEquals(0, vm.inboxUnread.value)
        }
    }

    @Test
    fun sessionLogsAreListedReadAndDeleted() {
        val vm = newViewModel()
        // ConnectionLog writes its session file under the scratch home set in startControlPlane.
        ConnectionLog.beginSession("logtest1")
        ConnectionLog.i("hello from the test")
        val name = assertNotNull(ConnectionLog.currentSessionFileName)
        vm.refreshSavedSessions()
        assertTrue(vm.savedSessions.value.any { it.fileName == name })
        vm.selectSession(name)
        assertTrue(vm.selectedSessionLogs.value.any { it.endsWith("hello from the test") })
        // Deleting the selected session also clears the selection.
        vm.deleteSession(name)
        assertFalse(vm.savedSessions.value.any { it.fileName == name })
        assertEquals(null, vm.selectedSessionFileName.value)
    }

    @Test
    fun bugReportAndRoutingSuggestionReachTheServer() {
        val vm = newViewModel()
        vm.sendBugReport("Tunnel drops", "me@example.test", null)
        // Waits for the first state past Idle and Sending, then requires it to be Success.
        assertTrue(await(vm.bugReportState) { it !is BugReportState.Idle && it !is BugReportState.Sending } is BugReportState.Success)
        // The suggestion built for region ru is sent as is; the server records both reports in its
        // feedback list.
        vm.sendRoutingSuggestion(vm.buildRoutingSuggestion("ru").suggestion)
        await(vm.routingSuggestionState) { it is BugReportState.Success }
        assertTrue(server.feedback.any { it.description == "Tunnel drops" && it.contact == "me@example.test" })
        assertTrue(server.feedback.any { it.routingSuggestion != null })
    }

    @Test
    fun killSwitchBlocksAfterAnUnexpectedDropUntilUnblocked() {
        val vm = signedIn()
        // The kill switch is turned on before the connect, so the later drop engages it.
        vm.onKillSwitchToggled(true)
        assertTrue(vm.killSwitchEnabled.value)
        startExit(host = "127.0.0.5", udpPort = 7443, tcpPort = 7445).use {
            vm.connectToTestExit()
            await(vm.status) { it == VpnStatus.CONNECTED }
        }
        // The exit went away under a live tunnel.
        await(vm.status) { it == VpnStatus.ERROR }
        assertTrue(vm.isKillSwitchActive.value)
        vm.unblockKillSwitch()
        assertFalse(vm.isKillSwitchActive.value)
        assertFalse(SystemSettingsStandIn.killSwitchBlocking)
    }

    @Test
    fun aStartAfterADropKeepsTheNewSessionsSystemProxy() {
        val vm = signedIn()
        startExit(host = "127.0.0.5", udpPort = 7443, tcpPort = 7445).use {
            vm.connectToTestExit()
            await(vm.status) { it == VpnStatus.CONNECTED }
        }
        // The first session ended because the exit closed, not through a toggle, before the second
        // Start.
        await(vm.status) { it == VpnStatus.ERROR }
        startExit(host = "127.0.0.5", udpPort = 7443, tcpPort = 7445).use {
            vm.connectToTestExit()
            await(vm.status) { it == VpnStatus.CONNECTED }
            // No system TUN comes up here: the new session runs on the SOCKS5 system proxy.
            assertTrue(SystemSettingsStandIn.proxyEnabled)
        }
    }

    @Test
    fun trafficUsedLimitAndHistoryComeFromTheCatalog() {
        val vm = signedIn()
        // These values come from the usedBytes, trafficLimit and trafficHistory properties set at
        // start.
        await(vm.trafficLimit) { it == 100_000_000L }
        assertEquals(25_000_000L, vm.usedBytes.value)
        // Each window has one entry per day, 30 included, although only twenty days of history
        // exist.
        assertEquals(listOf(7, 14, 30), listOf(7, 14, 30).map { vm.trafficHistoryForDays(it).size })
        // The totals are 7, 14 and 20 days of 1,000,000 bytes, since the history holds no more
        // than twenty.
        assertEquals(listOf(7_000_000L, 14_000_000L, 20_000_000L), listOf(7, 14, 30).map(vm::trafficHistoryTotalForDays))
    }

    @Test
    fun aConnectionFailureIsReportedWhenAutoSendIsOn() {
        val vm = signedIn()
        // With auto-send on, the failed connect is filed as feedback without a user action.
        vm.setAutoSendCrashReports(true)
        // No exit listens at 127.0.0.5 here, so the connect fails.
        vm.connectToTestExit()
        // Polls the server's feedback every 100 ms, for up to 20 s, until a report marked
        // [auto-crash] arrives.
        runBlocking { withTimeout(20_000) { while (server.feedback.none { it.description.startsWith("[auto-crash]") }) delay(100) } }
    }

    @Test
    fun telegramBindLinkOpensAndTheLinkedStateShows() {
        val vm = newViewModel()
        val opened = CompletableDeferred<String>()
        // From the login gate: the bind ticket for the token typed in.
        vm.openTelegramBot({ opened.complete(it) }, "sample-token")
        // Only the start of the bot link is checked, not the ticket after it.
        assertTrue(runBlocking { withTimeout(20_000) { opened.await() } }.startsWith("https://t.me/ExampleAssistant?start="))
        vm.loginWithToken("sample-token")
        await(vm.isLoggedIn) { it }
        // After sign-in, the account refresh reports the link that the server settings hold for
        // this token.
        vm.refreshTelegramAccount()
        await(vm.telegramLinked) { it }
    }
}
