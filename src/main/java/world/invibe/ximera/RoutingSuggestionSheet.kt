/*
 * Shows a bottom sheet where the user previews their routing rules for a chosen network region and
 * sends them. The rules are excluded apps and excluded routes, shown as a suggestion built by the
 * view model. RoutingSuggestionSheet collects the rules, labels and send state from VpnViewModel.
 * It also keeps the selected region, rebuilds the draft whenever any of these change, and passes
 * everything to RoutingSuggestionContent. RoutingSuggestionContent draws purely from its
 * parameters: region chips, the added and removed rule groups, the list of data sent, a status box
 * and the action buttons. The view model's send state decides which chips and buttons are enabled
 * and which buttons are shown.
 */
package world.invibe.ximera

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import world.invibe.ximera.shared.protocol.RoutingSuggestionApp
import world.invibe.ximera.shared.routing.RoutingRegions
import world.invibe.ximera.shared.routing.RoutingRuleFormat
import world.invibe.ximera.shared.routing.RoutingSuggestionDraft
import world.invibe.ximera.shared.viewmodel.VpnViewModel

/** Лист предпросмотра и отправки предложения правил маршрутизации. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoutingSuggestionSheet(
    viewModel: VpnViewModel,
    isRu: Boolean,
    onDismiss: () -> Unit,
) {
    // The send state lives in the view model and outlives this sheet, which is why it is reset
    // below on open, on close and on every region change.
    val state by viewModel.routingSuggestionState.collectAsState()
    // Подписка на правила: diff пересобирается при их смене.
    val excludedApps by viewModel.excludedApps.collectAsState()
    val excludedRoutes by viewModel.excludedRoutes.collectAsState()
    val appLabels by viewModel.appLabels.collectAsState()

    // The region is detected once, when the sheet enters composition, because remember has no
    // keys. Changing the locale while the sheet is open does not detect the region again. The
    // result may be null, which the fallback below handles.
    val detected = remember { RoutingRegions.detect(Locale.current.region, getPlatform().language) }
    val regions = remember { RoutingRegions.choices(detected) }
    // The selected region is local to this composable, so each new opening starts again from the
    // detected region, or from "RU" when detection returned null.
    var region by remember { mutableStateOf(detected ?: "RU") }

    // buildRoutingSuggestion takes only the region and reads the rules itself. The collected rule
    // and label values are used only as remember keys. Without them, the draft would keep showing
    // rules from when the sheet opened.
    val draft = remember(region, excludedApps, excludedRoutes, appLabels) {
        viewModel.buildRoutingSuggestion(region)
    }

    // Сброс состояния отправки при каждом открытии листа.
    DisposableEffect(Unit) {
        // Resetting again in onDispose leaves the shared state Idle after the sheet closes. A
        // Success or Error result then does not carry over to whatever reads that state next.
        viewModel.resetRoutingSuggestionState()
        onDispose { viewModel.resetRoutingSuggestionState() }
    }

    SheetFrame(SheetSlots.RoutingSheet.dragHandle, onDismiss) {
        // Picking a region also clears the send state, so an Error from the previous draft is not
        // shown under the new one. onSend sends the suggestion of the draft built in the current
        // composition.
        RoutingSuggestionContent(
            isRu = isRu,
            draft = draft,
            regions = regions,
            state = state,
            onRegion = { picked ->
                region = picked
                viewModel.resetRoutingSuggestionState()
            },
            onSend = { viewModel.sendRoutingSuggestion(draft.suggestion) },
            onDismiss = onDismiss,
            modifier = Modifier
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState()),
        )
    }
}

/**
 * Holds no state except its scroll positions. Region choice, sending and dismissal all go back to
 * the caller through the three callbacks.
 */
@Composable
fun RoutingSuggestionContent(
    isRu: Boolean,
    draft: RoutingSuggestionDraft,
    regions: List<String>,
    state: VpnViewModel.BugReportState,
    onRegion: (String) -> Unit,
    onSend: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val suggestion = draft.suggestion
    val base = draft.baseSet
    // Sending and Success are the only states that lock the form. The chips are disabled in both,
    // and Success replaces the Cancel/Send pair with a single Close button.
    val sending = state is VpnViewModel.BugReportState.Sending
    val sent = state is VpnViewModel.BugReportState.Success
    // The name comes from the draft's own region, not from the caller's selection, so the label
    // always matches the rules listed below it.
    val regionName = RoutingRegions.displayName(suggestion.region, isRu)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(bottom = 24.dp),
    ) {
        SheetHeader(Strings.shareRoutingTitle(isRu), isRu, onDismiss)
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = Strings.shareRoutingDesc(isRu),
            color = AppColors.SecondaryLabel,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
        Spacer(modifier = Modifier.height(16.dp))

        // Выбор региона сети (автоопределение, можно изменить).
        Text(
            text = Strings.shareRoutingRegion(isRu),
            color = AppColors.Label,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(modifier = Modifier.height(6.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A chip is highlighted by comparing it to the draft's region. Chips are disabled
            // while sending and after success, so the region of a suggestion already sent cannot
            // be changed from here.
            for (code in regions) {
                RegionChip(
                    text = RoutingRegions.displayName(code, isRu),
                    selected = code == suggestion.region,
                    enabled = !sending && !sent,
                    onClick = { onRegion(code) },
                )
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        // With a base set, the rules are described as a diff against that base's version. Without
        // one, they are described as the user's full set for the region.
        Text(
            text = if (base != null) {
                Strings.shareRoutingDiffBase(isRu, regionName, base.version)
            } else {
                Strings.shareRoutingFullBase(isRu, regionName)
            },
            color = AppColors.SecondaryLabel,
            fontSize = 12.sp,
            lineHeight = 16.sp,
        )
        Spacer(modifier = Modifier.height(12.dp))

        // Список того, что меняем относительно базы.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = Color.Transparent,
            border = panelBorder(),
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                // When the draft has no changes, one placeholder is shown, and its wording depends
                // on whether a base set exists. Each RuleGroup below draws nothing for an empty
                // list, so only groups with entries show up.
                if (!draft.hasChanges) {
                    Text(
                        text = if (base != null) Strings.shareRoutingNoChanges(isRu) else Strings.shareRoutingNoOwnRules(isRu),
                        color = AppColors.SecondaryLabel,
                        fontSize = 13.sp,
                    )
                }
                // App entries are formatted by appLine, with the label first when there is one.
                // Route entries further down show only their raw value.
                RuleGroup(
                    title = Strings.shareRoutingAppsAdded(isRu, suggestion.addedApps.size),
                    lines = suggestion.addedApps.map(::appLine),
                    added = true,
                )
                RuleGroup(
                    title = Strings.shareRoutingAppsRemoved(isRu, suggestion.removedApps.size),
                    lines = suggestion.removedApps.map(::appLine),
                    added = false,
                )
                RuleGroup(
                    title = Strings.shareRoutingRoutesAdded(isRu, suggestion.addedRoutes.size),
                    lines = suggestion.addedRoutes.map { it.value },
                    added = true,
                )
                RuleGroup(
                    title = Strings.shareRoutingRoutesRemoved(isRu, suggestion.removedRoutes.size),
                    lines = suggestion.removedRoutes.map { it.value },
                    added = false,
                )
                // The cap is passed to the text. The draft only reports whether it was
                // truncated.
                if (draft.truncated) {
                    // The number shown is the format's MAX_ITEMS constant, not a count taken from
                    // the draft.
                    Text(
                        text = Strings.shareRoutingTruncated(isRu, RoutingRuleFormat.MAX_ITEMS),
                        color = AppColors.Orange,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                // Skipped entries appear as a count followed by one comma-separated line, e.g. two
                // skipped values give "a, b" under the count text.
                if (draft.skipped.isNotEmpty()) {
                    Text(
                        text = Strings.shareRoutingSkipped(isRu, draft.skipped.size),
                        color = AppColors.TertiaryLabel,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                    Text(
                        text = draft.skipped.joinToString(", "),
                        color = AppColors.TertiaryLabel,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(12.dp))

        // Какие данные уходят.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = Color.Transparent,
            border = panelBorder(),
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text(
                    text = Strings.shareRoutingSentData(isRu).uppercase(),
                    color = AppColors.TertiaryLabel,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.sp,
                )
                Spacer(modifier = Modifier.height(6.dp))
                // These three bullets describe what the suggestion carries. The format line gets
                // the base as "region vversion", e.g. region "RU" with version 3 gives "RU v3", or
                // null when there is no base set.
                for (line in listOf(
                    Strings.shareRoutingSentRules(isRu),
                    Strings.shareRoutingSentApp(isRu, suggestion.platform, suggestion.appVersion),
                    Strings.shareRoutingSentFormat(
                        isRu,
                        suggestion.formatVersion,
                        base?.let { "${it.region} v${it.version}" },
                    ),
                )) {
                    Text(text = "• $line", color = AppColors.SecondaryLabel, fontSize = 12.sp)
                }
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = Strings.shareRoutingNotSent(isRu),
                    color = AppColors.SecondaryLabel,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }
        }
        Spacer(modifier = Modifier.height(14.dp))

        // Sending shows a small spinner with a label. Success shows the report id in a green
        // centred box, Error shows the message in a red box aligned to the start, and Idle adds
        // nothing.
        when (state) {
            is VpnViewModel.BugReportState.Sending -> Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = AppColors.Accent,
                    strokeWidth = 2.dp,
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = Strings.shareRoutingSending(isRu),
                    color = AppColors.SecondaryLabel,
                    fontSize = 13.sp,
                )
            }
            is VpnViewModel.BugReportState.Success -> StatusBox(
                text = Strings.shareRoutingSuccess(isRu, state.reportId),
                color = AppColors.Green,
                centered = true,
            )
            is VpnViewModel.BugReportState.Error -> StatusBox(
                text = Strings.shareRoutingError(isRu, state.message),
                color = AppColors.Red,
                centered = false,
            )
            is VpnViewModel.BugReportState.Idle -> Unit
        }
        Spacer(modifier = Modifier.height(8.dp))
        // After success, only Close is offered. In every other state, Cancel and Send are shown
        // side by side with equal weight.
        if (sent) {
            Button(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.Accent),
            ) {
                Text(
                    text = Strings.closeAction(isRu),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                )
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, AppColors.Accent),
                ) {
                    Text(
                        text = Strings.shareRoutingCancel(isRu),
                        color = AppColors.Accent,
                        fontSize = 13.sp,
                    )
                }
                // Send needs a draft with changes and no request in progress. An Error state
                // leaves it enabled, so the same draft can be sent again.
                Button(
                    onClick = onSend,
                    modifier = Modifier.weight(1f),
                    enabled = draft.hasChanges && !sending,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AppColors.Accent,
                        disabledContainerColor = AppColors.Separator,
                    ),
                ) {
                    Text(
                        text = Strings.shareRoutingSendBtn(isRu),
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * The bottom sheet every sheet of the app opens in: at full height from the start, on the surface
 * colour, with the given drag handle from SheetSlots.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SheetFrame(
    dragHandle: @Composable () -> Unit,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // skipPartiallyExpanded makes the sheet skip the half-open step. Dismissal by swipe or scrim
    // goes to onDismiss, the same callback the header's close action uses.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = AppColors.Surface,
        dragHandle = dragHandle,
        content = content,
    )
}

/** A sheet's title row: the title, with the close action at the right. */
@Composable
internal fun SheetHeader(title: String, isRu: Boolean, onDismiss: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The weight gives the title all the width left beside the close button, so a long title
        // wraps instead of pushing the button out of the row.
        Text(
            text = title,
            color = AppColors.Label,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
        )
        TextButton(onClick = onDismiss) {
            Text(text = Strings.closeAction(isRu), color = AppColors.Accent)
        }
    }
}

/**
 * With a label, the line reads "label · id", e.g. label "Mail" and id "x.mail" give "Mail ·
 * x.mail". With a null label, the id is used alone.
 */
private fun appLine(app: RoutingSuggestionApp): String =
    app.label?.let { "$it · ${app.id}" } ?: app.id

@Composable
private fun RuleGroup(title: String, lines: List<String>, added: Boolean) {
    // An empty list returns before anything is drawn, so the group's title with its zero count
    // never appears.
    if (lines.isEmpty()) return
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        Text(
            text = title,
            color = AppColors.Label,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        for (line in lines) {
            // Added lines get a plus sign in green and removed lines a minus sign (U+2212) in red,
            // so each entry's direction shows without its group title.
            Text(
                text = if (added) "+ $line" else "− $line",
                color = if (added) AppColors.Green else AppColors.Red,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

@Composable
private fun StatusBox(text: String, color: Color, centered: Boolean) {
    // The fill is the same colour at 15% alpha behind text in full colour, so a single colour
    // parameter styles both the success and the error box.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        shape = RoundedCornerShape(10.dp),
        color = color.copy(alpha = 0.15f),
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(12.dp),
            color = color,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            textAlign = if (centered) TextAlign.Center else TextAlign.Start,
        )
    }
}

@Composable
internal fun RegionChip(text: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // enabled only blocks the click. A disabled chip keeps its selected or unselected colours, so
    // the locked form still shows which region was sent.
    Surface(
        modifier = Modifier.clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = if (selected) AppColors.Accent.copy(alpha = 0.14f) else AppColors.Surface,
        border = BorderStroke(
            1.dp,
            if (selected) AppColors.Accent.copy(alpha = 0.5f) else AppColors.Separator,
        ),
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = if (selected) AppColors.Accent else AppColors.SecondaryLabel,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
