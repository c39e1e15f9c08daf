/*
 * Builds the desktop window, tray and every screen of a VPN client on Compose, all driven by one
 * VpnViewModel. AppContainer creates that view model and runs a collector on the Swing thread that
 * turns each vpnTrigger string into a disconnect, an elevated relaunch or a connect, then
 * acknowledges it. World reads the view model's settings and status flows to drive the tray menu
 * and the window, and provides the colour scheme and URI handler to AppContent. AppContent keeps
 * the two pieces of UI state, the visible pane and the one open sheet, and hands each screen a
 * callback that sets the sheet. The container must exist before World composes, and quitting
 * closes it before releasing the single-instance hold and exiting.
 */
package world.invibe.ximera

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import world.invibe.ximera.shared.inbox.DesktopInboxNotifier
import world.invibe.ximera.shared.net.tun.WindowsElevation
import world.invibe.ximera.shared.protocol.TokenDevice
import world.invibe.ximera.shared.ui.CountryFlag
import world.invibe.ximera.shared.ui.InteractiveTrafficHistoryChart
import world.invibe.ximera.shared.ui.LiveSpeedWaveChart
import world.invibe.ximera.shared.ui.SpeedometerGauge
import world.invibe.ximera.shared.ui.formatByteSize
import world.invibe.ximera.shared.viewmodel.DEFAULT_EXCLUDED_ROUTES
import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import world.invibe.ximera.shared.viewmodel.VpnStatus
import world.invibe.ximera.shared.viewmodel.VpnViewModel

/**
 * The program's one set of live objects: the view model, kept in a [ViewModelStore] so that
 * [close] clears it, and the join that turns each `vpnTrigger` into a connect ("token|server")
 * or a disconnect ("") and acknowledges it.
 */
class AppContainer : AutoCloseable {
    /**
     * Owns the view model; clearing it in close() is what ends the view model's life, since
     * nothing else holds the store.
     */
    private val store = ViewModelStore()
    /**
     * The factory's initializer runs only when the store has no VpnViewModel yet; this is the only
     * request made on the store, so exactly one instance is built and kept for the container's
     * lifetime.
     */
    val viewModel: VpnViewModel =
        ViewModelProvider.create(store, viewModelFactory { initializer { VpnViewModel() } })[VpnViewModel::class]
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Dispatchers.Swing runs
     * the trigger collector on the AWT event thread, the same thread the desktop Compose UI uses.
     * That keeps the collector's view model calls in step with the screens.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)
    /**
     * Read and written only by needsElevatedRelaunch, which the collector calls on the Swing
     * thread, so the flag is never touched from two threads.
     */
    private var elevationAsked = false

    /** Called when the first connect relaunched the app elevated; World releases and exits. */
    var onElevatedRelaunch: () -> Unit = {}

    /**
     * The collector starts as soon as the container is constructed, before any window exists, so a
     * trigger already set when World first composes is still handled.
     */
    init {
        // Runs until close() cancels the scope; it is the only consumer of vpnTrigger in this
        // code.
        scope.launch {
            // Nulls are filtered out, so only strings reach the branches. The collector handles
            // one trigger at a time: the next one is not taken until this block returns.
            viewModel.vpnTrigger.filterNotNull().collect { trigger ->
                if (trigger.isEmpty()) {
                    // The empty string is the disconnect signal; any non-empty string is a connect
                    // request.
                    viewModel.disconnect()
                } else if (needsElevatedRelaunch()) {
                    // The elevated copy connects on start (pending elevated connect); this one ends.
                    viewModel.vpnTriggered(trigger)
                    // The trigger is acknowledged before the callback runs, because the callback
                    // exits the process and nothing after it would run.
                    onElevatedRelaunch()
                    // Skips the shared acknowledgement at the bottom, so a relaunched trigger is
                    // not acknowledged twice.
                    return@collect
                } else {
                    // Only the part before the first '|' is passed on: "tok123|node-7" connects
                    // with "tok123". A trigger with no '|' is passed whole, because
                    // substringBefore returns the full string when the delimiter is absent.
                    viewModel.connect(trigger.substringBefore('|'))
                }
                // The acknowledgement follows the connect or disconnect call, for both the
                // disconnect and the in-process connect branches.
                viewModel.vpnTriggered(trigger)
            }
        }
    }

    /** The system tunnel needs administrator rights on Windows; they are asked once, before the first connect. */
    private fun needsElevatedRelaunch(): Boolean {
        // After the first call this always answers false, so later connects never reach the
        // elevation request.
        if (elevationAsked) return false
        // The flag is set before the request, so the request is not made a second time even if it
        // fails or throws.
        elevationAsked = true
        // Only a Relaunched result means another copy will connect. Every other result returns
        // false, and the caller then connects in this process.
        return WindowsElevation.requestIfNeeded() == WindowsElevation.Result.Relaunched
    }

    override fun close() {
        // Cancelling first stops the trigger collector, so no trigger can reach a view model that
        // is about to be cleared.
        scope.cancel()
        // Clearing the store clears the view model held in it; the container is not meant to be
        // used afterwards.
        store.clear()
    }
}

/**
 * The app: its window (hidden to the tray on close, and at start under `--ximera-background`),
 * the tray, and the screens in the theme and language of the settings.
 */
@Composable
fun ApplicationScope.World(container: AppContainer) {
    // The same view model instance is handed down to every screen and sheet.
    val vm = container.viewModel
    // When launched as a background service the window starts hidden, while the tray, the
    // container's collector and the view model still run.
    var visible by remember { mutableStateOf(!DesktopLaunchFlags.backgroundService) }
    val theme by vm.theme.collectAsState()
    val language by vm.language.collectAsState()
    // Recomputed only when the language setting changes. The view model's effective language, not
    // the raw setting, decides, so a "system" setting is resolved there.
    val isRu = remember(language) { Strings.isRussian(vm.getEffectiveLanguage()) }
    val status by vm.status.collectAsState()
    // Decoded once and shared by the tray and the window.
    val icon = remember { BitmapPainter(loadAppLogoBitmap()) }
    // The initial height is fixed at 780.dp; the width comes from the shared default constant.
    val windowState = rememberWindowState(width = WINDOW_DEFAULT_WIDTH, height = 780.dp)
    // Remembered here so the inbox handler and AppContent write to the same snackbar host.
    val snackbar = remember { SnackbarHostState() }
    // Tied to World's composition; snackbars launched from the inbox handler stop when World
    // leaves composition.
    val scope = rememberCoroutineScope()
    // The order matters: the container is closed first so the collector stops and the view model
    // is cleared, then the single-instance hold is released, and only then does the application
    // exit.
    val quit = {
        container.close()
        DesktopSingleInstance.release()
        exitApplication()
    }

    // Keyed on Unit, so the registrations below happen once per World composition.
    DisposableEffect(Unit) {
        // Another launch of the program can signal this one; the signal shows the window and
        // undoes a minimise, so the request brings the window back rather than leaving it in the
        // tray.
        DesktopSingleInstance.startShowListener {
            visible = true
            windowState.isMinimized = false
        }
        // Each notice becomes one snackbar with the title and body on separate lines. It is
        // launched because showSnackbar suspends until the snackbar is dismissed.
        DesktopInboxNotifier.handler = { title, body -> scope.launch { snackbar.showSnackbar("$title\n$body") } }
        // Replaces the container's default no-op, so an elevated relaunch releases the
        // single-instance hold and exits this process.
        container.onElevatedRelaunch = {
            DesktopSingleInstance.release()
            exitApplication()
        }
        // Only the inbox handler is cleared on dispose.
        onDispose { DesktopInboxNotifier.handler = null }
    }
    // Re-runs on every show or hide, so hiding to the tray tells the view model the app has gone
    // to the background and showing it again reports the foreground.
    LaunchedEffect(visible) { vm.onAppForegroundStateChanged(visible) }

    // The tray icon's own action, separate from its menu, shows the window.
    Tray(
        icon = icon,
        tooltip = Strings.appName,
        onAction = { visible = true },
        menu = {
            Item(Strings.trayShow(isRu), onClick = { visible = true })
            // A connect still under way counts as running, so the tray offers Stop for it too.
            val running = status == VpnStatus.CONNECTED || status == VpnStatus.CONNECTING
            Item(if (running) Strings.stopBtnLabel(isRu) else Strings.startBtnLabel(isRu), onClick = vm::toggleConnection)
            Item(Strings.trayQuit(isRu), onClick = quit)
        },
    )

    // The window stays composed while hidden; only its visibility follows the flag, so screen
    // state survives hiding to the tray.
    Window(
        // Without a system tray there is nothing to restore from, so closing quits.
        onCloseRequest = { if (isTraySupported) visible = false else quit() },
        state = windowState,
        visible = visible,
        title = DesktopSingleInstance.WINDOW_TITLE,
        icon = icon,
    ) {
        // Read inside the window so dp values convert with that window's screen density.
        val density = LocalDensity.current
        // Keyed on the AWT window, so the limits are installed again if the window object changes.
        DisposableEffect(window) {
            // The limits are given in pixels: at density 1.5, a 400.dp minimum would become 600
            // px. The install call returns a function that removes them again.
            val off = with(density) {
                installWindowsWindowLimits(
                    window,
                    WINDOW_MIN_WIDTH.roundToPx(),
                    WINDOW_MAX_WIDTH.roundToPx(),
                    WINDOW_MIN_HEIGHT.roundToPx(),
                )
            }
            // Removing the limits on dispose keeps them from outliving the window they were
            // installed on.
            onDispose { off() }
        }
        // The scheme follows the theme setting together with the system's dark mode, and screens
        // that call openUri go through SystemUriHandler.
        CompositionLocalProvider(
            LocalAppColorScheme provides AppColorScheme.forTheme(theme, isSystemInDarkTheme()),
            LocalUriHandler provides SystemUriHandler,
        ) {
            // The snackbar host state created in World is passed down, so inbox notices appear
            // inside the screens.
            AppContent(vm, isRu, snackbar)
        }
    }
}

/** The sheets the screens open; each has its drag handle from SheetSlots. */
internal enum class AppSheet { Servers, Inbox, Logs, BugReport, Diagnostics, SpeedTest, Devices, Apps, Routes, Routing }

/** The screens under the theme: the sign-in gate, or Home / Settings with the open sheet. */
@Composable
internal fun AppContent(vm: VpnViewModel, isRu: Boolean, snackbar: SnackbarHostState = remember { SnackbarHostState() }) {
    // Decides between the sign-in gate and the signed-in screens; the view model flips it on login
    // and logout.
    val loggedIn by vm.isLoggedIn.collectAsState()
    // Pane and sheet are plain remembered state: they are not saved anywhere and start again as
    // Home and no sheet each time AppContent is composed anew.
    var pane by remember { mutableStateOf(MainPane.Home) }
    // A single nullable value, so at most one sheet is open at a time; opening another replaces
    // the current one.
    var sheet by remember { mutableStateOf<AppSheet?>(null) }
    val scheme = LocalAppColorScheme.current
    // Material's own parts (text fields, switches, sheets) take the accent and surfaces of the
    // app's scheme.
    val colors = if (scheme == AppColorScheme.Light) {
        lightColorScheme(primary = scheme.accent, background = scheme.background, surface = scheme.surface)
    } else {
        darkColorScheme(primary = scheme.accent, background = scheme.background, surface = scheme.surface)
    }
    MaterialTheme(colorScheme = colors) {
        // A Box, so the sheet drawn after the pane stacks above it, and the snackbar host drawn
        // last sits above both.
        Box(Modifier.fillMaxSize().background(AppColors.Background)) {
            if (!loggedIn) {
                // The gate has no sheets, so a sheet left in state is not shown until the user is
                // signed in again.
                LoginScreen(vm, isRu)
            } else {
                // The only way screens open a sheet; they never see the sheet state itself.
                val open: (AppSheet) -> Unit = { sheet = it }
                when (pane) {
                    // Home and Settings switch each other through these callbacks; there is no
                    // back stack beyond the two panes.
                    MainPane.Home -> HomeScreen(vm, isRu, open) { pane = MainPane.Settings }
                    MainPane.Settings -> SettingsScreen(vm, isRu, open) { pane = MainPane.Home }
                }
                // Every sheet closes through this callback, which just clears the state.
                val close = { sheet = null }
                when (sheet) {
                    AppSheet.Servers -> ServersSheet(vm, isRu, close)
                    AppSheet.Inbox -> InboxSheet(vm, isRu, close)
                    // "Send to developer" in the log replaces it with the report sheet.
                    AppSheet.Logs -> LogsSheet(vm, isRu, close) { sheet = AppSheet.BugReport }
                    AppSheet.BugReport -> BugReportSheet(vm, isRu, close)
                    AppSheet.Diagnostics -> DiagnosticsSheet(vm, isRu, close)
                    AppSheet.SpeedTest -> SpeedTestSheet(vm, isRu, close)
                    AppSheet.Devices -> DevicesSheet(vm, isRu, close)
                    AppSheet.Apps -> AppsSheet(vm, isRu, close)
                    AppSheet.Routes -> RoutesSheet(vm, isRu, close)
                    AppSheet.Routing -> RoutingSuggestionSheet(vm, isRu, close)
                    // No sheet open draws nothing over the pane.
                    null -> Unit
                }
            }
            // Aligned to the bottom centre and drawn last, so notices show over an open sheet too.
            SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
        }
    }
}

// ── Sign-in gate ─────────────────────────────────────────────────────────────

/** The sign-in gate: the token, typed or pasted, with the refusal under it and the bot's links. */
@Composable
private fun LoginScreen(vm: VpnViewModel, isRu: Boolean) {
    // The view model's error text, shown under the field until the view model clears it.
    val error by vm.errorMessage.collectAsState()
    val uri = LocalUriHandler.current
    // Kept only in the screen; the token goes to the view model just when the sign-in button is
    // pressed.
    var token by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(Strings.brandMark, color = AppColors.Label, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        Text(Strings.brandTagline(isRu), color = AppColors.SecondaryLabel, fontSize = 15.sp)
        Spacer(Modifier.height(20.dp))
        Panel { Text(Strings.loginInfoCard(isRu), color = AppColors.SecondaryLabel, fontSize = 13.sp) }
        Spacer(Modifier.height(16.dp))
        // Paste trims the clipboard text before it replaces the field; an empty or unreadable
        // clipboard leaves the field as it was.
        OutlinedTextField(
            value = token,
            onValueChange = { token = it },
            label = { Text(Strings.tokenInputLabel(isRu)) },
            placeholder = { Text(Strings.tokenInputHint(isRu)) },
            singleLine = true,
            trailingIcon = {
                TextButton(onClick = { readClipboard()?.let { token = it.trim() } }) { Text(Strings.pasteBtn(isRu)) }
            },
            modifier = Modifier.fillMaxWidth().testTag("token"),
        )
        // Tagged "error" so tests can find the refusal text.
        error?.let { Text(it, color = AppColors.Red, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp).testTag("error")) }
        Spacer(Modifier.height(12.dp))
        // The trimmed token is what the view model receives; the field itself keeps any spaces
        // typed.
        AccentButton(Strings.authBtn(isRu), Modifier.fillMaxWidth()) { vm.loginWithToken(token.trim()) }
        // Tokens and support both come from the Telegram bot, so both links open it.
        Row {
            // The bot is opened through the injected URI handler's openUri, with whatever token is
            // typed so far.
            TextButton(onClick = { vm.openTelegramBot(uri::openUri, token) }) { Text(Strings.getToken(isRu), color = AppColors.Accent) }
            TextButton(onClick = { vm.openTelegramBot(uri::openUri, token) }) { Text(Strings.support(isRu), color = AppColors.Accent) }
        }
        // The policy link depends on the language, so it goes by isRu.
        TextButton(onClick = { uri.openUri(Strings.privacyPolicyUrl(isRu)) }) {
            Text(Strings.privacyPolicy(isRu), color = AppColors.TertiaryLabel, fontSize = 12.sp)
        }
    }
}

// ── Home ─────────────────────────────────────────────────────────────────────

/**
 * Home: the status with Start / Stop, the location, the connection's figures, live speed, the kill
 * switch line and the tools.
 */
@Composable
private fun HomeScreen(vm: VpnViewModel, isRu: Boolean, open: (AppSheet) -> Unit, onSettings: () -> Unit) {
    val status by vm.status.collectAsState()
    val unread by vm.inboxUnread.collectAsState()
    val banner by vm.inboxBanner.collectAsState()
    val reason by vm.disconnectReason.collectAsState()
    // Read from the shared VpnStateHolder rather than the view model.
    val heal by VpnStateHolder.healUi.collectAsState()
    val selected by vm.selectedServer.collectAsState()
    val auto by vm.autoSelectLocation.collectAsState()
    val latency by vm.fullChainLatency.collectAsState()
    val duration by vm.connectionDurationSec.collectAsState()
    val history by vm.speedHistory.collectAsState()
    val down by vm.speedDownBps.collectAsState()
    val up by vm.speedUpBps.collectAsState()
    val killSwitch by vm.killSwitchEnabled.collectAsState()
    val blocking by vm.isKillSwitchActive.collectAsState()
    // The same running rule as the tray uses, so both offer Stop while a connect is under way.
    val running = status == VpnStatus.CONNECTED || status == VpnStatus.CONNECTING
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(Strings.appName, color = AppColors.Label, fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = { open(AppSheet.Inbox) }, modifier = Modifier.testTag("inbox")) {
                // The badge shows only while something is unread; its text comes from the count.
                BadgedBox(badge = { if (unread > 0) Badge { Text(Strings.inboxUnreadBadge(unread)) } }) {
                    Icon(Icons.Filled.Notifications, Strings.inboxTitle(isRu), tint = AppColors.Label)
                }
            }
            IconButton(onClick = onSettings, modifier = Modifier.testTag("settings")) {
                Icon(Icons.Filled.Settings, Strings.settingsSection(isRu), tint = AppColors.Label)
            }
        }
        // Opening the banner hides it and shows the inbox, leaving the notice unread there; the
        // cross dismisses it and marks it read.
        banner?.let { notice ->
            Panel(
                Modifier.padding(top = 8.dp).clickable {
                    // The banner is hidden before the inbox opens, so it does not sit on Home
                    // again once the sheet is closed.
                    vm.hideInboxBanner()
                    open(AppSheet.Inbox)
                },
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(notice.title, color = AppColors.Label, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    // Dismissing goes through the view model, unlike a click on the card, which
                    // only hides the banner.
                    IconButton(onClick = vm::dismissInboxBanner) { Icon(Icons.Filled.Close, Strings.closeAction(isRu), tint = AppColors.SecondaryLabel) }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        Panel {
            Text(Strings.statusLabel(isRu), color = AppColors.SecondaryLabel, fontSize = 13.sp)
            // Tagged "status" so tests can read the connection state.
            Text(
                when (status) {
                    VpnStatus.CONNECTED -> Strings.connected(isRu)
                    VpnStatus.CONNECTING -> Strings.connecting(isRu)
                    // An error reads as not connected too; the red colour and the lines below tell why.
                    else -> Strings.disconnected(isRu)
                },
                color = when (status) {
                    VpnStatus.CONNECTED -> AppColors.Green
                    VpnStatus.CONNECTING -> AppColors.Orange
                    VpnStatus.ERROR -> AppColors.Red
                    VpnStatus.DISCONNECTED -> AppColors.Label
                },
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.testTag("status"),
            )
            // Running covers CONNECTED and CONNECTING alike, so the heal line shows in both.
            if (running) {
                // While connecting (and checking once up) the heal line tells what is being done;
                // the reason was cleared when the connect began.
                heal?.let { Text("${it.headline}. ${it.detail}", color = AppColors.SecondaryLabel, fontSize = 13.sp) }
            } else {
                // A heal that ended in failure is no longer busy, and its detail is the failure
                // text the reason holds too: only its headline goes above the reason. A busy one
                // left from before a drop is stale.
                heal?.takeIf { !it.busy }?.let {
                    // Only the headline is shown here; the detail is left to the reason line
                    // below.
                    Text(it.headline, color = AppColors.Red, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                // A null or blank reason shows nothing.
                reason?.takeIf { it.isNotBlank() }?.let { Text(it, color = AppColors.Red, fontSize = 13.sp) }
            }
            Spacer(Modifier.height(12.dp))
            // Tagged "toggle" for tests.
            AccentButton(
                if (running) Strings.stopBtnLabel(isRu) else Strings.startBtnLabel(isRu),
                Modifier.fillMaxWidth().testTag("toggle"),
                onClick = vm::toggleConnection,
            )
        }
        Spacer(Modifier.height(12.dp))
        Panel {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(Strings.locationLabel(isRu), color = AppColors.SecondaryLabel, fontSize = 13.sp)
                    // The flag is the selected server's, also the one auto-select last picked.
                    val (flag, name) = extractFlagAndName(selected?.location.orEmpty())
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The flag is drawn only when a flag code was found.
                        if (flag.isNotEmpty()) { CountryFlag(flag); Spacer(Modifier.width(8.dp)) }
                        // A server without a location name shows its address.
                        Text(
                            if (auto || selected == null) Strings.autoSelect(isRu) else name.ifBlank { selected?.address.orEmpty() },
                            color = AppColors.Label, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                // Opens the server list, where picking a server or auto-select changes what this
                // panel shows.
                TextButton(onClick = { open(AppSheet.Servers) }, modifier = Modifier.testTag("change")) {
                    Text(Strings.changeBtn(isRu), color = AppColors.Accent)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A measured latency of 42 shows as "42 ms"; a null latency shows the unavailable
            // text.
            Stat(Strings.latencyLabel(isRu), latency?.let { "$it ms" } ?: Strings.pingUnavailable(isRu), Modifier.weight(1f))
            Stat(Strings.encryptionLabel(isRu), Strings.encryptionValue, Modifier.weight(1f))
            // Duration is in seconds and formatted by formatDuration below.
            Stat(Strings.connectionDuration(isRu), formatDuration(duration), Modifier.weight(1f))
        }
        Spacer(Modifier.height(12.dp))
        Panel {
            Text(Strings.liveSpeedTitle(isRu), color = AppColors.SecondaryLabel, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
            // The chart gets the recent history plus the current download and upload rates, with
            // the scheme colours passed in.
            LiveSpeedWaveChart(history, down, up, AppColors.Surface, AppColors.Label, AppColors.SecondaryLabel, AppColors.Separator, isRu)
        }
        // Shown only with the kill switch on; while it blocks the line turns red and offers the unblock.
        if (killSwitch) {
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (blocking) Strings.killSwitchHomeBlocking(isRu) else Strings.killSwitchHomeOn(isRu),
                    color = if (blocking) AppColors.Red else AppColors.SecondaryLabel, fontSize = 13.sp, modifier = Modifier.weight(1f),
                )
                // The unblock button appears only while the kill switch is actually blocking
                // traffic.
                if (blocking) TextButton(onClick = vm::unblockKillSwitch) { Text(Strings.killSwitchUnblock(isRu), color = AppColors.Accent) }
            }
        }
        Spacer(Modifier.height(12.dp))
        SectionTitle(Strings.quickActionsSection(isRu))
        // Shares the same four buttons with Settings' tools section.
        ToolButtons(isRu, open)
    }
}

/** The four tool buttons, shared by Home's quick actions and the tools in Settings. */
@Composable
private fun ToolButtons(isRu: Boolean, open: (AppSheet) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PlainButton(Strings.diagnosticsBtn(isRu), Modifier.weight(1f)) { open(AppSheet.Diagnostics) }
            PlainButton(Strings.speedTestShort(isRu), Modifier.weight(1f)) { open(AppSheet.SpeedTest) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PlainButton(Strings.openLog(isRu), Modifier.weight(1f)) { open(AppSheet.Logs) }
            PlainButton(Strings.sendReportAction(isRu), Modifier.weight(1f)) { open(AppSheet.BugReport) }
        }
    }
}

/** Seconds as "h:mm:ss", or "m:ss" under an hour. */
private fun formatDuration(sec: Long): String {
    // Whole hours; 3725 seconds gives 1.
    val h = sec / 3600
    // Minutes left after the hours: 3725 % 3600 = 125, and 125 / 60 = 2.
    val m = sec % 3600 / 60
    // Seconds within the minute: 3725 % 60 = 5, so 3725 seconds shows as "1:02:05".
    val s = sec % 60
    // Under an hour the hours are dropped: 125 seconds gives "2:05". Minutes and seconds are
    // padded to two digits only after a leading figure.
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

// ── Settings ─────────────────────────────────────────────────────────────────

/**
 * Settings: connection, protection and split tunnelling, traffic, devices, reports, tools, theme
 * and language, about, and sign-out.
 */
@Composable
private fun SettingsScreen(vm: VpnViewModel, isRu: Boolean, open: (AppSheet) -> Unit, onBack: () -> Unit) {
    val relay by vm.relayEnabled.collectAsState()
    val fragmentation by vm.useFragmentation.collectAsState()
    val ipType by vm.preferredIpType.collectAsState()
    val customDns by vm.customDns.collectAsState()
    val doh by vm.dohEnabled.collectAsState()
    val autoConnect by vm.autoConnect.collectAsState()
    val service by vm.windowsBackgroundService.collectAsState()
    val serviceBusy by vm.windowsBackgroundServiceBusy.collectAsState()
    val killSwitch by vm.killSwitchEnabled.collectAsState()
    val split by vm.splitTunnelingEnabled.collectAsState()
    val excludedApps by vm.excludedApps.collectAsState()
    val excludedRoutes by vm.excludedRoutes.collectAsState()
    val used by vm.usedBytes.collectAsState()
    val limit by vm.trafficLimit.collectAsState()
    val sessionUp by vm.sessionBytesUp.collectAsState()
    val sessionDown by vm.sessionBytesDown.collectAsState()
    val trafficHistory by vm.trafficHistory.collectAsState()
    val autoSend by vm.autoSendCrashReports.collectAsState()
    val theme by vm.theme.collectAsState()
    val language by vm.language.collectAsState()
    val token by vm.savedToken.collectAsState()
    val linked by vm.telegramLinked.collectAsState()
    val uri = LocalUriHandler.current
    // The chart range is local to the screen and starts at a week each time Settings is opened.
    var days by remember { mutableStateOf(7) }
    // The draft starts again from the saved DNS whenever a preset or Save changes it.
    var dnsDraft by remember(customDns) { mutableStateOf(customDns) }
    // Runs once each time Settings opens, so the bot link's label reflects whether the account is
    // linked.
    LaunchedEffect(Unit) { vm.refreshTelegramAccount() }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp).testTag("settingsPane")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, Strings.backAction(isRu), tint = AppColors.Label) }
            Text(Strings.settingsSection(isRu), color = AppColors.Label, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }

        SectionTitle(Strings.connectionSettingsSection(isRu))
        Panel {
            // Each switch writes straight through its view model setter; the switch shows the
            // flow's value, not its own state.
            SettingSwitch(Strings.stealthMode(isRu), Strings.relayModeDesc(isRu), relay, vm::setRelayEnabled)
            SettingSwitch(Strings.useFragmentation(isRu), Strings.useFragmentationDesc(isRu), fragmentation, vm::setUseFragmentation)
            Text(Strings.preferredIpType(isRu), color = AppColors.Label, fontSize = 15.sp)
            Text(Strings.preferredIpTypeDesc(isRu), color = AppColors.SecondaryLabel, fontSize = 12.sp)
            // The chip keys must equal the stored value exactly; a stored value matching no key
            // leaves every chip unhighlighted.
            Choices(
                listOf("auto" to Strings.ipTypeAuto(isRu), "ipv4" to Strings.ipTypeIpv4(isRu), "ipv6" to Strings.ipTypeIpv6(isRu)),
                ipType, vm::setPreferredIpType,
            )
            // Stealth mode is IPv4-only whatever is picked above, and the hint says so.
            if (relay) Text(Strings.preferredIpStealthHint(isRu), color = AppColors.TertiaryLabel, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            Text(Strings.customDns(isRu), color = AppColors.Label, fontSize = 15.sp)
            Text(Strings.customDnsDesc(isRu), color = AppColors.SecondaryLabel, fontSize = 12.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    dnsDraft, { dnsDraft = it }, Modifier.weight(1f),
                    placeholder = { Text(Strings.customDnsHint(isRu)) }, singleLine = true,
                )
                // Only Save sends the typed draft to the view model, trimmed; typing alone changes
                // nothing stored.
                TextButton(onClick = { vm.setCustomDns(dnsDraft.trim()) }) { Text(Strings.saveAction(isRu), color = AppColors.Accent) }
            }
            // A preset chip is highlighted only when the saved DNS equals its address exactly, so
            // a typed address that matches one lights that chip. Picking a preset saves it at
            // once, which also resets the draft.
            Choices(
                listOf(
                    "8.8.8.8" to Strings.dnsPresetGoogle(isRu), "1.1.1.1" to Strings.dnsPresetCloudflare(isRu),
                    "94.140.14.14" to Strings.dnsPresetAdGuard(isRu), "9.9.9.9" to Strings.dnsPresetQuad9(isRu),
                ),
                customDns, vm::setCustomDns,
            )
            SettingSwitch(Strings.dohLabel(isRu), Strings.dohDesc(isRu), doh, vm::setDohEnabled)
            SettingSwitch(Strings.autoConnect(isRu), Strings.autoConnectDesc(isRu), autoConnect, vm::setAutoConnect)
            // Locked while the service is being installed or removed.
            SettingSwitch(
                Strings.windowsBackgroundService(isRu), Strings.windowsBackgroundServiceDesc(isRu), service,
                vm::setWindowsBackgroundService, enabled = !serviceBusy,
            )
        }

        SectionTitle(Strings.protectionSection(isRu))
        Panel {
            // Goes through onKillSwitchToggled rather than a plain setter.
            SettingSwitch(Strings.killSwitch(isRu), Strings.killSwitchDesc(isRu), killSwitch, vm::onKillSwitchToggled)
            SettingSwitch(Strings.smartRouting(isRu), Strings.smartRoutingDesc(isRu), split, vm::setSplitTunnelingEnabled)
            // The summary counts the apps sent direct; the sheet it opens is the app list.
            LinkRow(Strings.protectedApps(isRu), Strings.directAppsSummary(isRu, excludedApps.size), Strings.selectApps(isRu)) { open(AppSheet.Apps) }
            // The summary is just the number of routes kept out of the tunnel.
            LinkRow(Strings.bypassedDomains(isRu), excludedRoutes.size.toString(), Strings.selectApps(isRu)) { open(AppSheet.Routes) }
            TextButton(onClick = { open(AppSheet.Routing) }) { Text(Strings.shareRoutingAction(isRu), color = AppColors.Accent) }
        }

        SectionTitle(Strings.trafficSection(isRu))
        Panel {
            // Total used traffic, formatted by the shared byte-size helper.
            KeyValue(Strings.trafficUsed(isRu), formatByteSize(used))
            // A limit of 0 or less means unlimited, and there is no remainder to show.
            KeyValue(Strings.trafficLimit(isRu), if (limit > 0) formatByteSize(limit) else Strings.trafficUnlimited(isRu))
            // The remainder is clamped at zero: a 10 GB limit with 12 GB used shows 0 rather than
            // a negative size.
            if (limit > 0) KeyValue(Strings.trafficRemaining(isRu), formatByteSize((limit - used).coerceAtLeast(0)))
            // Session traffic, download first, then upload.
            KeyValue(Strings.trafficSession(isRu), "↓ ${formatByteSize(sessionDown)}  ↑ ${formatByteSize(sessionUp)}")
            Spacer(Modifier.height(8.dp))
            Text(Strings.trafficHistoryTitle(isRu), color = AppColors.Label, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // The keys are day counts; the chosen one feeds the history query below.
            Choices(
                listOf(7 to Strings.trafficHistoryWeek(isRu), 14 to Strings.trafficHistoryTwoWeeks(isRu), 30 to Strings.trafficHistoryMonth(isRu)),
                days, { days = it },
            )
            // Keyed on the history flow as well as the day count, so new history data recomputes
            // the buckets even though only days is passed to the call.
            val buckets = remember(trafficHistory, days) { vm.trafficHistoryForDays(days) }
            // An empty result shows the unknown text instead of an empty chart.
            if (buckets.isEmpty()) {
                Text(Strings.trafficUnknown(isRu), color = AppColors.TertiaryLabel, fontSize = 13.sp)
            } else {
                InteractiveTrafficHistoryChart(
                    buckets, AppColors.Accent, AppColors.Surface, AppColors.Label, AppColors.SecondaryLabel,
                    AppColors.TertiaryLabel, AppColors.Separator, isRu,
                )
            }
        }

        SectionTitle(Strings.devicesTitle(isRu))
        Panel { LinkRow(Strings.devicesTitle(isRu), Strings.devicesSubtitle(isRu), Strings.selectApps(isRu)) { open(AppSheet.Devices) } }

        SectionTitle(Strings.reportsSection(isRu))
        Panel { SettingSwitch(Strings.autoSendCrashReports(isRu), Strings.autoSendCrashReportsDesc(isRu), autoSend, vm::setAutoSendCrashReports) }

        SectionTitle(Strings.toolsSection(isRu))
        ToolButtons(isRu, open)

        SectionTitle(Strings.themeLabel(isRu))
        Panel {
            Text(Strings.themeDesc(isRu), color = AppColors.SecondaryLabel, fontSize = 12.sp)
            // The keys "dark", "light" and "system" must match the stored theme for a chip to be
            // highlighted.
            Choices(
                listOf("dark" to Strings.themeDark(isRu), "light" to Strings.themeLight(isRu), "system" to Strings.themeSystem(isRu)),
                theme, vm::setTheme,
            )
            Text(Strings.languageLabel(isRu), color = AppColors.Label, fontSize = 15.sp)
            // The system option reuses the auto label, while the two language names are fixed in
            // their own language whatever the app's language is.
            Choices(listOf("system" to Strings.ipTypeAuto(isRu), "ru" to "Русский", "en" to "English"), language, vm::setLanguage)
        }

        SectionTitle(Strings.aboutSection(isRu))
        Panel {
            // The version label is a value from elsewhere in the program, shown as is.
            KeyValue(Strings.versionLabel(isRu), appVersionLabel)
            // The hardware id comes from the platform object.
            KeyValue(Strings.hwidLabel(isRu), getPlatform().hwid)
            KeyValue(Strings.protocolInfo(isRu), Strings.stealthProtocolLabel(isRu))
            // A plain text from the view model, shown without a label.
            Text(vm.circumventionInfo, color = AppColors.SecondaryLabel, fontSize = 12.sp)
            TextButton(onClick = { vm.openTelegramBot(uri::openUri, token) }) {
                // The label depends on whether a token is saved and whether the account is linked.
                Text(Strings.telegramBot(isRu, token.isNotBlank(), linked), color = AppColors.Accent)
            }
            TextButton(onClick = { uri.openUri(Strings.privacyPolicyUrl(isRu)) }) { Text(Strings.privacyPolicy(isRu), color = AppColors.Accent) }
        }
        Spacer(Modifier.height(16.dp))
        // Signing out flips the logged-in flow, which puts AppContent back on the gate.
        OutlinedButton(onClick = vm::logout, modifier = Modifier.fillMaxWidth(), border = BorderStroke(1.dp, AppColors.Red)) {
            Text(Strings.logoutBtn(isRu), color = AppColors.Red)
        }
    }
}

// ── Sheets ───────────────────────────────────────────────────────────────────

/**
 * A sheet in the routing sheet's frame, with its title row; [content] scrolls under the title,
 * padded as that sheet's content is.
 */
@Composable
private fun AppSheetFrame(handle: @Composable () -> Unit, title: String, isRu: Boolean, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Every sheet except the routing suggestion goes through this frame, so they share the same
    // scroll, padding and header.
    SheetFrame(handle, onDismiss) {
        // The whole sheet body scrolls; lists inside it therefore need a height cap.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
            // The header also gets the dismiss callback, so it can close the sheet.
            SheetHeader(title, isRu, onDismiss)
            content()
        }
    }
}

/** The servers: search by location or address, then auto-select or a server; a pick closes the sheet. */
@Composable
private fun ServersSheet(vm: VpnViewModel, isRu: Boolean, onDismiss: () -> Unit) {
    val servers by vm.availableServers.collectAsState()
    val selected by vm.selectedServer.collectAsState()
    val auto by vm.autoSelectLocation.collectAsState()
    var query by remember { mutableStateOf("") }
    // The server list is refreshed each time the sheet opens.
    LaunchedEffect(Unit) { vm.refreshServers() }
    // The query is trimmed; locations match without case, addresses with case. A query of " de "
    // matches a location such as "Germany, DE" as "de".
    val shown = servers.filter {
        query.isBlank() || it.info.location.contains(query.trim(), ignoreCase = true) || it.info.address.contains(query.trim())
    }
    AppSheetFrame(SheetSlots.AppSheets.serversDragHandle, Strings.availableNodes(isRu), isRu, onDismiss) {
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), placeholder = { Text(Strings.searchServersHint(isRu)) }, singleLine = true)
        // Choosing auto-select closes the sheet at once, like picking a server.
        Panel(
            Modifier.padding(vertical = 8.dp).clickable {
                vm.selectAutoLocation()
                onDismiss()
            },
        ) {
            // The accent marks auto-select as the current choice.
            Text(Strings.autoSelect(isRu), color = if (auto) AppColors.Accent else AppColors.Label, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(Strings.autoSelectDesc(isRu), color = AppColors.SecondaryLabel, fontSize = 13.sp)
        }
        // Shown when the filter or an empty list leaves nothing.
        if (shown.isEmpty()) Text(Strings.noServersFound(isRu), color = AppColors.SecondaryLabel, modifier = Modifier.padding(8.dp))
        // ServerListItem returns the row renderer; it gets the filtered list, so row indices refer
        // to the shown servers, not to the full list.
        val row = ServerListItem(
            shown, auto, selected,
            { server ->
                vm.selectServer(server)
                onDismiss()
            },
            isRu,
        )
        // The cap is needed because this lazy list sits inside the frame's vertical scroll, and
        // Compose refuses a vertically scrolling list measured with unbounded height.
        LazyColumn(Modifier.heightIn(max = 520.dp)) {
            // The content type is built from the same shown list the row renderer indexes.
            items(shown.size, contentType = ServerListContentType(ServerListNullContentType, shown)) { row(this, it) }
            // A last gap so the final server is not flush with the sheet's bottom edge.
            item(content = SheetSlots.AppSheets.itemSpacer)
        }
    }
}

/** The inbox: the notices as cards, with "mark all read" while any is unread. */
@Composable
private fun InboxSheet(vm: VpnViewModel, isRu: Boolean, onDismiss: () -> Unit) {
    val items by vm.inboxItems.collectAsState()
    // The inbox is refreshed each time the sheet opens.
    LaunchedEffect(Unit) { vm.refreshInbox() }
    AppSheetFrame(SheetSlots.AppSheets.inboxDragHandle, Strings.inboxTitle(isRu), isRu, onDismiss) {
        // The ids of unread notices, collected on each recomposition; mark-all sends just these
        // ids.
        val unread = items.filter { !it.read }.map { it.id }
        // The button disappears once no notice is unread.
        if (unread.isNotEmpty()) TextButton(onClick = { vm.markInboxRead(unread) }) { Text(Strings.inboxMarkAll(isRu), color = AppColors.Accent) }
        if (items.isEmpty()) Text(Strings.inboxEmpty(isRu), color = AppColors.SecondaryLabel, modifier = Modifier.padding(vertical = 16.dp))
        // The card renderer is given the list and the view model, and is indexed the same way as
        // the list.
        val card = InboxNotificationItem(items, vm)
        // Capped for the same reason as the server list: it is inside a scrolling column.
        LazyColumn(Modifier.heightIn(max = 560.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(items.size) { card(this, it) }
        }
    }
}

/**
 * The connection log: the live log or a saved session, to copy, open in its folder, delete (a
 * saved one) or send to the developer.
 */
@Composable
private fun LogsSheet(vm: VpnViewModel, isRu: Boolean, onDismiss: () -> Unit, onReport: () -> Unit) {
    // The running log; a saved session's lines come from a separate flow.
    val live by vm.connectionLogs.collectAsState()
    val sessions by vm.savedSessions.collectAsState()
    val selectedFile by vm.selectedSessionFileName.collectAsState()
    val sessionLines by vm.selectedSessionLogs.collectAsState()
    // Holds the failure text of the last open-folder attempt; a successful attempt clears it.
    var folderError by remember { mutableStateOf<String?>(null) }
    // No session picked means the live log.
    val lines = if (selectedFile == null) live else sessionLines
    // Remembered so the follow effect below can drive the same scroll state the log box uses.
    val scroll = rememberScrollState()
    // The list of saved sessions is refreshed each time the sheet opens.
    LaunchedEffect(Unit) { vm.refreshSavedSessions() }
    // Follows the end of the log as lines come in.
    LaunchedEffect(lines.size) { liveLogScrollToEnd(scroll) }
    AppSheetFrame(SheetSlots.AppSheets.logsDragHandle, Strings.connectionLogTitle(isRu), isRu, onDismiss) {
        Text(Strings.sessionsHistoryTitle(isRu), color = AppColors.SecondaryLabel, fontSize = 13.sp)
        // The live entry uses a null key, so picking it calls selectSession(null) and the null
        // selection matches that chip.
        Choices(listOf<Pair<String?, String>>(null to Strings.sessionLive(isRu)) + sessions.map { it.fileName to it.displayName }, selectedFile, vm::selectSession)
        // A fixed 280.dp box with its own scroll, so a long log does not stretch the sheet.
        Surface(Modifier.fillMaxWidth().height(280.dp), shape = panelShape, color = AppColors.Grouped, border = panelBorder()) {
            Column(Modifier.verticalScroll(scroll).padding(10.dp)) {
                // An empty log shows the empty text in place of lines.
                if (lines.isEmpty()) Text(Strings.connectionLogEmpty(isRu), color = AppColors.TertiaryLabel, fontSize = 12.sp)
                lines.forEach { Text(it, color = AppColors.SecondaryLabel, fontSize = 11.sp) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Copies whichever log is shown, one line per entry.
            TextButton(onClick = { writeClipboard(lines.joinToString("\n")) }) { Text(Strings.connectionLogCopy(isRu), color = AppColors.Accent) }
            // When no file manager opens, the folder's path is shown so it can be found by hand.
            TextButton(onClick = { folderError = if (vm.openLogsFolder()) null else Strings.openLogsFolderFailed(isRu, vm.logsDirectory) }) {
                Text(Strings.openLogsFolderAction(isRu), color = AppColors.Accent)
            }
            // Deleting is offered only for a saved session; the live log has no file.
            selectedFile?.let { file ->
                TextButton(onClick = { vm.deleteSession(file) }) { Text(Strings.deleteSessionAction(isRu), color = AppColors.Red) }
            }
            // Handed in by AppContent, which replaces this sheet with the bug report sheet, so the
            // session picked here stays selected for the report.
            TextButton(onClick = onReport) { Text(Strings.sendReportAction(isRu), color = AppColors.Accent) }
        }
        folderError?.let { Text(it, color = AppColors.Red, fontSize = 12.sp) }
    }
}

/** The bug report: a description and a contact, sent with the log of the session picked in the log sheet. */
@Composable
private fun BugReportSheet(vm: VpnViewModel, isRu: Boolean, onDismiss: () -> Unit) {
    // The sending state lives in the view model, so it survives a recomposition of the sheet.
    val state by vm.bugReportState.collectAsState()
    // The same selection the log sheet sets; it decides which log goes with the report.
    val sessionFile by vm.selectedSessionFileName.collectAsState()
    val token by vm.savedToken.collectAsState()
    val uri = LocalUriHandler.current
    var description by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    // Stays true until the sheet closes, even after the description changes.
    var copied by remember { mutableStateOf(false) }
    // Reset on opening and on leaving, so an earlier report's result never shows here.
    DisposableEffect(Unit) {
        // Clears any earlier result before the first frame of this sheet reads the state.
        vm.resetBugReportState()
        onDispose { vm.resetBugReportState() }
    }
    AppSheetFrame(SheetSlots.AppSheets.bugReportDragHandle, Strings.bugReportTitle(isRu), isRu, onDismiss) {
        Text(Strings.bugReportDesc(isRu), color = AppColors.SecondaryLabel, fontSize = 13.sp)
        OutlinedTextField(
            description, { description = it }, Modifier.fillMaxWidth().height(120.dp).testTag("bugDescription"),
            label = { Text(Strings.bugReportProblemLabel(isRu)) }, placeholder = { Text(Strings.bugReportProblemPlaceholder(isRu)) },
        )
        OutlinedTextField(
            contact, { contact = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(Strings.bugReportContactLabel(isRu)) }, placeholder = { Text(Strings.bugReportContactPlaceholder(isRu)) },
        )
        // No session picked sends the live log.
        KeyValue(Strings.bugReportAttachedInfo(isRu), sessionFile ?: Strings.sessionLive(isRu))
        // Each state gets its own line; Idle shows nothing.
        when (val s = state) {
            is VpnViewModel.BugReportState.Sending -> Text(Strings.bugReportSending(isRu), color = AppColors.SecondaryLabel)
            is VpnViewModel.BugReportState.Success -> Text(Strings.bugReportSuccess(isRu, s.reportId), color = AppColors.Green)
            is VpnViewModel.BugReportState.Error -> Text(s.message, color = AppColors.Red)
            is VpnViewModel.BugReportState.Idle -> Unit
        }
        // Confirms the copy of the description.
        if (copied) Text(Strings.bugReportCopied(isRu), color = AppColors.Green, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        // Disabled while the description is blank or a send is under way, so one report cannot be
        // sent twice at once; after an error the same button reads as retry. A blank contact is
        // sent as null.
        AccentButton(
            if (state is VpnViewModel.BugReportState.Error) Strings.bugReportRetry(isRu) else Strings.bugReportSendBtn(isRu),
            Modifier.fillMaxWidth(),
            enabled = description.isNotBlank() && state !is VpnViewModel.BugReportState.Sending,
        ) { vm.sendBugReport(description.trim(), contact.trim().ifBlank { null }, sessionFile) }
        Row {
            // The same bot link as elsewhere, with the saved token.
            TextButton(onClick = { vm.openTelegramBot(uri::openUri, token) }) { Text(Strings.bugReportTelegramBtn(isRu), color = AppColors.Accent) }
            // Copies the description only, not the log.
            TextButton(
                onClick = {
                    writeClipboard(description)
                    copied = true
                },
            ) { Text(Strings.connectionLogCopy(isRu), color = AppColors.Accent) }
        }
    }
}

/** Diagnostics: the step-by-step check with each step's result, and the connection test's log. */
@Composable
private fun DiagnosticsSheet(vm: VpnViewModel, isRu: Boolean, onDismiss: () -> Unit) {
    // True while the check runs; the run button is disabled for that time.
    val running by vm.isDiagnosing.collectAsState()
    // The steps come from the view model in their order, each with a name, status and texts.
    val steps by vm.diagnosticResults.collectAsState()
    val testing by vm.isTestingConnection.collectAsState()
    val testLogs by vm.testLogs.collectAsState()
    AppSheetFrame(SheetSlots.AppSheets.diagnosticsDragHandle, Strings.diagTitle(isRu), isRu, onDismiss) {
        // Tagged "runDiagnostics" for tests.
        AccentButton(Strings.diagnosticsBtn(isRu), Modifier.fillMaxWidth().testTag("runDiagnostics"), enabled = !running, onClick = vm::runDiagnostics)
        steps.forEach { step ->
            // The known steps get their texts in the app's language; any other shows what the
            // view model gave.
            val (title, desc, hint) = when (step.name) {
                "diag_cp_reachability" -> Triple(Strings.diagCpTitle(isRu), Strings.diagCpDesc(isRu), Strings.diagCpError(isRu))
                "diag_auth" -> Triple(Strings.diagAuthTitle(isRu), Strings.diagAuthDesc(isRu), Strings.diagAuthError(isRu))
                "diag_dp_tcp" -> Triple(Strings.diagDpTitle(isRu), Strings.diagDpDesc(isRu), Strings.diagDpError(isRu))
                else -> Triple(step.name, step.description, step.errorHint)
            }
            Panel(Modifier.padding(top = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The status dot, coloured by stepColor below.
                    Box(Modifier.size(10.dp).background(stepColor(step.status), CircleShape))
                    Spacer(Modifier.width(8.dp))
                    Text(title, color = AppColors.Label, fontWeight = FontWeight.SemiBold)
                }
                Text(desc, color = AppColors.SecondaryLabel, fontSize = 12.sp)
                // The step's own message is shown only when it has one.
                if (step.message.isNotBlank()) Text(step.message, color = AppColors.TertiaryLabel, fontSize = 12.sp)
                // A failed step's own hint wins over the generic one.
                if (step.status == VpnViewModel.DiagnosticStatus.ERROR) Text(step.errorHint.ifBlank { hint }, color = AppColors.Red, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        // Disabled while a test runs; its lines appear below as they arrive.
        PlainButton(Strings.testBtn(isRu), Modifier.fillMaxWidth(), enabled = !testing, onClick = { vm.runConnectionTest() })
        // The connection test's log is listed in full in the sheet.
        testLogs.forEach { Text(it, color = AppColors.SecondaryLabel, fontSize = 11.sp) }
    }
}

/** The dot colour of a diagnostic step: green done, red failed, orange running, grey waiting. */
@Composable
private fun stepColor(status: VpnViewModel.DiagnosticStatus): Color = when (status) {
    // The when has no else, so a new status value must get a colour here before this compiles.
    VpnViewModel.DiagnosticStatus.SUCCESS -> AppColors.Green
    VpnViewModel.DiagnosticStatus.ERROR -> AppColors.Red
    VpnViewModel.DiagnosticStatus.RUNNING -> AppColors.Orange
    VpnViewModel.DiagnosticStatus.PENDING -> AppColors.TertiaryLabel
}

/** The speed test: the gauge while it runs, then download, upload and latency. */
@Composable
private fun SpeedTestSheet(vm: VpnViewModel, isRu: Boolean, onDismiss: () -> Unit) {
    // While a test runs, the start button is disabled and shows the running label.
    val testing by vm.isSpeedTesting.collectAsState()
    val phase by vm.speedTestPhase.collectAsState()
    val mbps by vm.liveSpeedMbps.collectAsState()
    val result by vm.speedTestResult.collectAsState()
    AppSheetFrame(SheetSlots.AppSheets.speedTestDragHandle, Strings.speedTest(isRu), isRu, onDismiss) {
        Text(Strings.speedTestDesc(isRu), color = AppColors.SecondaryLabel, fontSize = 13.sp)
        // Only the three active phases get a label.
        val phaseLabel = when (phase) {
            VpnViewModel.SpeedTestPhase.PING -> Strings.speedTestPing(isRu)
            VpnViewModel.SpeedTestPhase.DOWNLOAD -> Strings.speedTestTestingDownload(isRu)
            VpnViewModel.SpeedTestPhase.UPLOAD -> Strings.speedTestTestingUpload(isRu)
            // Idle and done show no label under the gauge.
            else -> null
        }
        // The gauge is always shown and follows the live rate, including after a test ends.
        SpeedometerGauge(
            currentMbps = mbps, statusLabel = phaseLabel, accentColor = AppColors.Accent, surfaceColor = AppColors.Surface,
            labelColor = AppColors.Label, secondaryColor = AppColors.SecondaryLabel, isRu = isRu,
        )
        // A figure the test could not measure shows the dash.
        result?.let { r ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One decimal place: 93.456 shows as "93.5 Mbps". String.format uses the default
                // locale, so some locales show a comma instead of the point.
                Stat(Strings.speedTestDownload(isRu), r.downloadMbps?.let { "%.1f Mbps".format(it) } ?: Strings.pingUnavailable(isRu), Modifier.weight(1f))
                Stat(Strings.speedTestUpload(isRu), r.uploadMbps?.let { "%.1f Mbps".format(it) } ?: Strings.pingUnavailable(isRu), Modifier.weight(1f))
                // Latency is shown whole, as "24 ms".
                Stat(Strings.speedTestLatency(isRu), r.latencyMs?.let { "$it ms" } ?: Strings.pingUnavailable(isRu), Modifier.weight(1f))
            }
            // An error from the test is shown under the figures it left.
            r.error?.let { Text(it, color = AppColors.Red, fontSize = 12.sp) }
        }
        Spacer(Modifier.height(12.dp))
        // Tagged "runSpeedTest" for tests.
        AccentButton(
            if (testing) Strings.speedTestRunning(isRu) else Strings.speedTestStart(isRu),
            Modifier.fillMaxWidth().testTag("runSpeedTest"), enabled = !testing, onClick = vm::runSpeedTest,
        )
    }
}

/** This token's devices, with the note editor above the list while a note is edited. */
@Composable
private fun DevicesSheet(vm: VpnViewModel, isRu: Boolean, onDismiss: () -> Unit) {
    val devices by vm.tokenDevices.collectAsState()
    val loading by vm.devicesLoading.collectAsState()
    val error by vm.devicesError.collectAsState()
    val saving by vm.deviceNoteSaving.collectAsState()
    // Kept as state objects, not delegated vars, because they are handed to the row content, which
    // can write them.
    val editing = remember { mutableStateOf<TokenDevice?>(null) }
    // The draft note being edited; it is saved only by the button below.
    val noteDraft = remember { mutableStateOf("") }
    // Read once; it is passed to the rows so this device's row can be told apart from the others.
    val thisId = remember { vm.currentDeviceId() }
    // The device list is refreshed each time the sheet opens.
    LaunchedEffect(Unit) { vm.refreshDevices() }
    AppSheetFrame(SheetSlots.AppSheets.devicesDragHandle, Strings.devicesTitle(isRu), isRu, onDismiss) {
        Text(Strings.devicesSubtitle(isRu), color = AppColors.SecondaryLabel, fontSize = 13.sp)
        // The editor shows only while a device is being edited.
        editing.value?.let { device ->
            Panel(Modifier.padding(vertical = 8.dp)) {
                Text(device.displayName(), color = AppColors.Label, fontWeight = FontWeight.SemiBold)
                OutlinedTextField(
                    noteDraft.value, { noteDraft.value = it }, Modifier.fillMaxWidth().testTag("noteDraft"), singleLine = true,
                    label = { Text(Strings.devicesNoteLabel(isRu)) }, placeholder = { Text(Strings.devicesNoteHint(isRu)) },
                )
                // Disabled while a save is in flight; the note is trimmed before it is sent.
                AccentButton(Strings.devicesNoteSave(isRu), Modifier.fillMaxWidth(), enabled = !saving) {
                    // The editor stays open when the note could not be saved.
                    vm.saveDeviceNote(device.deviceId, noteDraft.value.trim()) { ok -> if (ok) editing.value = null }
                }
            }
        }
        // A list already shown stays through a refresh; the spinner and the error stand in only
        // for an empty one.
        when {
            // Branch order matters: loading wins over an error, and both win over the empty text.
            loading && devices.isEmpty() -> CircularProgressIndicator(color = AppColors.Accent, modifier = Modifier.padding(16.dp))
            error != null && devices.isEmpty() -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text(Strings.devicesLoadError(isRu), color = AppColors.Red, modifier = Modifier.weight(1f))
                // Retry calls the same refresh the sheet runs on opening.
                TextButton(onClick = vm::refreshDevices) { Text(Strings.devicesRetry(isRu), color = AppColors.Accent) }
            }
            // Shown only when nothing is loading and no error stands.
            devices.isEmpty() -> Text(Strings.devicesEmpty(isRu), color = AppColors.SecondaryLabel, modifier = Modifier.padding(vertical = 16.dp))
        }
        // The row content gets the editing and draft state, so a row can open the editor above the
        // list.
        val row = DevicesDialogItemContent(devices, thisId, isRu, editing, noteDraft)
        LazyColumn(Modifier.heightIn(max = 520.dp).padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows and content types are indexed on the same devices list.
            items(devices.size, contentType = DevicesDialogItemContentType(DevicesDialogNullContentType, devices)) { row.invoke(this, it) }
        }
    }
}

/**
 * Split tunnelling by app: the apps sent direct, a program added by path, and the installed apps
 * to search and switch between the VPN and direct.
 */
@Composable
private fun AppsSheet(vm: VpnViewModel, isRu: Boolean, onDismiss: () -> Unit) {
    // The installed programs; an empty list means only manual paths can be added.
    val installed by vm.installedApps.collectAsState()
    val excluded by vm.excludedApps.collectAsState()
    val labels by vm.appLabels.collectAsState()
    val vpnAware by vm.vpnAwareApps.collectAsState()
    var query by remember { mutableStateOf("") }
    var manual by remember { mutableStateOf("") }
    var manualError by remember { mutableStateOf(false) }
    // The installed-app list is refreshed each time the sheet opens.
    LaunchedEffect(Unit) { vm.refreshInstalledApps() }
    // Search matches the app label, ignoring case, after trimming the query.
    val shown = installed.filter { query.isBlank() || it.label.contains(query.trim(), ignoreCase = true) }
    // The apps sent direct are listed first, each removable with a click.
    AppSheetFrame(SheetSlots.AppSheets.appsDragHandle, Strings.addPackageTitle(isRu), isRu, onDismiss) {
        // An app without a known label is named by its file name.
        excluded.forEach { id ->
            AppRow(labels[id] ?: id.substringAfterLast('\\').substringAfterLast('/'), id, remember(id) { loadAppIconBytes(id) }, Strings.routeDirect(isRu), false) {
                // Removing the app returns it to the VPN.
                vm.removeExcludedApp(id)
            }
        }
        Spacer(Modifier.height(8.dp))
        // Without a list of installed programs a path is the only way in, and the hint says so.
        if (installed.isEmpty()) Text(Strings.appRoutingDesktopManual(isRu), color = AppColors.SecondaryLabel, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                manual,
                { typed ->
                    // A new path clears the last refusal.
                    manual = typed
                    // Clears the red hint as soon as the path is edited.
                    manualError = false
                },
                Modifier.weight(1f).testTag("manualExe"),
                singleLine = true,
                placeholder = { Text(Strings.manualExeHint(isRu), fontSize = 12.sp) },
            )
            // A cancelled pick returns null and leaves the field unchanged.
            TextButton(onClick = { pickExecutablePath()?.let { manual = it } }) { Text(Strings.browseFile(isRu), color = AppColors.Accent) }
            // A path that cannot be resolved sets the error and keeps the text for correction; a
            // resolved one is added and clears the field.
            TextButton(onClick = {
                val resolved = resolveManualExcludedApp(manual)
                manualError = resolved == null
                if (resolved != null) {
                    vm.addExcludedApp(resolved)
                    manual = ""
                }
            }) { Text(Strings.addExeAction(isRu), color = AppColors.Accent) }
        }
        // Shown until the path is edited or an add succeeds.
        if (manualError) Text(Strings.invalidExePath(isRu), color = AppColors.Red, fontSize = 12.sp)
        if (installed.isNotEmpty()) {
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), placeholder = { Text(Strings.searchAppsHint(isRu)) }, singleLine = true)
            // The hint shows only when some installed app is known to be VPN-aware.
            if (vpnAware.isNotEmpty()) Text(Strings.vpnAwareHint(isRu), color = AppColors.TertiaryLabel, fontSize = 12.sp)
            if (shown.isEmpty()) Text(Strings.noAppsFound(isRu), color = AppColors.SecondaryLabel)
            // Capped because the list sits inside the frame's scrolling column.
            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                // Indexes the filtered list, so a search narrows the rows.
                items(shown.size) { i ->
                    val app = shown[i]
                    // An app counts as direct by its package name's presence in the excluded list;
                    // a click adds or removes it there.
                    val direct = app.packageName in excluded
                    // An app that may check for a VPN shows the badge in place of its id; a click
                    // switches its route.
                    AppRow(
                        app.label, if (app.packageName in vpnAware) Strings.vpnAwareBadge(isRu) else app.packageName, app.iconBytes,
                        if (direct) Strings.routeDirect(isRu) else Strings.routeViaVpn(isRu), !direct,
                    ) { if (direct) vm.removeExcludedApp(app.packageName) else vm.addExcludedApp(app.packageName) }
                }
            }
        }
    }
}

/** One app: its icon (or a blank of the same size), name, detail and route; a click switches the route. */
@Composable
private fun AppRow(label: String, detail: String, iconBytes: ByteArray?, route: String, viaVpn: Boolean, onClick: () -> Unit) {
    // Decoded once per byte array; a missing, unreadable or unknown-format image gives null.
    // ImageIO returns null for formats it cannot read, and runCatching covers read errors.
    val icon = remember(iconBytes) {
        iconBytes?.let { bytes -> runCatching { ImageIO.read(ByteArrayInputStream(bytes))?.toComposeImageBitmap() }.getOrNull() }
    }
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The spacer keeps the text aligned with rows that have an icon.
        if (icon != null) Image(BitmapPainter(icon), null, Modifier.size(28.dp)) else Spacer(Modifier.size(28.dp))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // Label and detail are cut to one line each, so long paths do not push the route text
            // out of the row.
            Text(label, color = AppColors.Label, fontSize = 14.sp, maxLines = 1)
            Text(detail, color = AppColors.TertiaryLabel, fontSize = 11.sp, maxLines = 1)
        }
        // Direct is the exception, so it stands out in the accent colour.
        Text(route, color = if (viaVpn) AppColors.SecondaryLabel else AppColors.Accent, fontSize = 12.sp)
    }
}

/** Split tunnelling by address: the routes kept out of the tunnel, typed or the local-network preset. */
@Composable
private fun RoutesSheet(vm: VpnViewModel, isRu: Boolean, onDismiss: () -> Unit) {
    // The routes kept out of the tunnel, as the view model stores them.
    val routes by vm.excludedRoutes.collectAsState()
    var draft by remember { mutableStateOf("") }
    AppSheetFrame(SheetSlots.AppSheets.routesDragHandle, Strings.addRouteTitle(isRu), isRu, onDismiss) {
        Text(Strings.addRouteHelp(isRu), color = AppColors.SecondaryLabel, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Tagged "route" for tests.
            OutlinedTextField(draft, { draft = it }, Modifier.weight(1f).testTag("route"), singleLine = true)
            TextButton(
                onClick = {
                    // A blank field adds nothing.
                    if (draft.isNotBlank()) {
                        // Added trimmed, and the field is cleared afterwards.
                        vm.addExcludedRoute(draft.trim())
                        draft = ""
                    }
                },
            ) {
                Text(Strings.addExeAction(isRu), color = AppColors.Accent)
            }
        }
        // Adds the private and link-local ranges in one go.
        TextButton(onClick = { DEFAULT_EXCLUDED_ROUTES.forEach(vm::addExcludedRoute) }) {
            // Each preset route goes through the same add call as a typed one.
            Text(Strings.localNetwork(isRu), color = AppColors.Accent)
        }
        // Each route has its own row with a remove button.
        routes.forEach { route ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(route, color = AppColors.Label, modifier = Modifier.weight(1f))
                // Removes exactly this route string.
                IconButton(onClick = { vm.removeExcludedRoute(route) }) {
                    Icon(Icons.Filled.Close, Strings.deleteSessionAction(isRu), tint = AppColors.Red)
                }
            }
        }
    }
}

// ── Small shared pieces ─────────────────────────────────────────────────────

/** The outlined card the screens group their content in. */
@Composable
private fun Panel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The modifier given by the caller comes first, and full width is always added to it.
    Surface(modifier.fillMaxWidth(), shape = panelShape, color = AppColors.Surface, border = panelBorder()) {
        Column(Modifier.padding(14.dp), content = content)
    }
}

/** A small capitalised heading over a group of panels. */
@Composable
private fun SectionTitle(text: String) {
    // Kotlin's uppercase() does not depend on the locale, so headings look the same in either
    // language.
    Text(
        text.uppercase(), color = AppColors.TertiaryLabel, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.sp, modifier = Modifier.padding(top = 18.dp, bottom = 6.dp),
    )
}

/** A small card with one figure under its label. */
@Composable
private fun Stat(label: String, value: String, modifier: Modifier = Modifier) {
    // Label and value are cut to one line each, so the cards stay level in a row.
    Panel(modifier) {
        Text(label, color = AppColors.SecondaryLabel, fontSize = 11.sp, maxLines = 1)
        Text(value, color = AppColors.Label, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** A label at the left and its value at the right. */
@Composable
private fun KeyValue(key: String, value: String) {
    // The key keeps its width and the value takes the rest, aligned to the right.
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(key, color = AppColors.SecondaryLabel, fontSize = 13.sp, modifier = Modifier.padding(end = 12.dp))
        Text(value, color = AppColors.Label, fontSize = 13.sp, textAlign = TextAlign.End, modifier = Modifier.weight(1f))
    }
}

/** A setting, its description and its switch. */
@Composable
private fun SettingSwitch(title: String, desc: String, checked: Boolean, onChange: (Boolean) -> Unit, enabled: Boolean = true) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = AppColors.Label, fontSize = 15.sp)
            Text(desc, color = AppColors.SecondaryLabel, fontSize = 12.sp)
        }
        // enabled defaults to true; only the background service switch passes a condition.
        Switch(checked, onChange, enabled = enabled, colors = SwitchDefaults.colors(checkedTrackColor = AppColors.Accent))
    }
}

/** A setting, its summary and the action that opens its sheet. */
@Composable
private fun LinkRow(title: String, detail: String, action: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = AppColors.Label, fontSize = 15.sp)
            Text(detail, color = AppColors.SecondaryLabel, fontSize = 12.sp)
        }
        TextButton(onClick = onClick) { Text(action, color = AppColors.Accent) }
    }
}

/** A row of option chips; the one whose key equals [current] is highlighted. */
@Composable
private fun <T> Choices(options: List<Pair<T, String>>, current: T, onPick: (T) -> Unit) {
    // The row scrolls sideways, so long chip lists do not wrap.
    Row(Modifier.padding(vertical = 6.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Keys are compared with ==, so a null key matches a null current value; a current value
        // matching no key highlights nothing.
        options.forEach { (key, label) -> RegionChip(label, key == current, enabled = true) { onPick(key) } }
    }
}

/** The filled button in the accent colour, for a screen's main action. */
@Composable
private fun AccentButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // The disabled colour is the separator colour, so a disabled main action is visibly greyed.
    Button(
        onClick = onClick, modifier = modifier, enabled = enabled, shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = AppColors.Accent, disabledContainerColor = AppColors.Separator),
    ) { Text(text, color = Color.White, fontWeight = FontWeight.Bold) }
}

/** The outlined button of secondary actions: the tools and the connection test. */
@Composable
private fun PlainButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // The same shape as the accent button, so the two button styles line up.
    OutlinedButton(onClick = onClick, modifier = modifier, enabled = enabled, shape = RoundedCornerShape(12.dp), border = BorderStroke(1.dp, AppColors.Separator)) {
        Text(text, color = AppColors.Label, fontSize = 13.sp, maxLines = 1)
    }
}

/** The clipboard's text, or null when it holds none or cannot be read. */
private fun readClipboard(): String? = runCatching {
    // A clipboard that holds no text, or is busy or unavailable, throws inside runCatching and
    // gives null; the safe cast also turns a non-string result into null.
    Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String
}.getOrNull()

/** Puts [text] on the clipboard; a clipboard that cannot be reached is left alone. */
private fun writeClipboard(text: String) {
    // No clipboard owner is given, so this code is not told when something else takes the
    // clipboard; a failure to set it is dropped silently.
    runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
}
