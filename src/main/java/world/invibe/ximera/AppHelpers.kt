package world.invibe.ximera

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import world.invibe.ximera.shared.net.ServerGeoResolver
import world.invibe.ximera.shared.viewmodel.ServerReachabilityStatus

/** Shape of the outlined cards in the sheets (devices, inbox, routing rules). */
internal val panelShape: Shape = RoundedCornerShape(12.dp)

/** Hairline border of those cards, in the scheme's separator colour. */
@Composable
internal fun panelBorder(): BorderStroke = BorderStroke(1.dp, AppColors.Separator)

/**
 * Splits a catalog location such as "🇳🇱 Amsterdam" into the flag and the name. A location that
 * does not start with a flag (two regional indicator symbols) gives an empty flag.
 */
internal fun extractFlagAndName(location: String): Pair<String, String> {
    val text = location.trim()
    // Each regional indicator is a surrogate pair, so a leading flag is the first four chars;
    // ServerGeoResolver finds a country code in them only when both are indicators.
    val flag = text.take(4)
    if (ServerGeoResolver.flagToCountryCode(flag) == null) return "" to text
    return flag to text.substring(flag.length).trim()
}

/**
 * Native flag emoji render on macOS only; Windows shows letter pairs and Linux depends on the
 * fonts installed, so both get the drawn flags of CountryFlag.
 */
fun platformRendersFlagEmoji(): Boolean =
    System.getProperty("os.name").orEmpty().lowercase().contains("mac")

/** Status dot and text of a server row; a server not measured yet counts as pinging. */
@Composable
internal fun ServerStatusBadge(
    status: ServerReachabilityStatus,
    isRu: Boolean,
    showText: Boolean,
    hasPingResult: Boolean,
) {
    val shown = if (hasPingResult) status else ServerReachabilityStatus.PINGING
    val color = when (shown) {
        ServerReachabilityStatus.ONLINE -> AppColors.Green
        ServerReachabilityStatus.OFFLINE -> AppColors.Red
        ServerReachabilityStatus.PINGING -> AppColors.Orange
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).background(color, CircleShape))
        if (showText) {
            Spacer(Modifier.width(6.dp))
            Text(
                text = when (shown) {
                    ServerReachabilityStatus.ONLINE -> Strings.serverOnline(isRu)
                    ServerReachabilityStatus.OFFLINE -> Strings.serverOffline(isRu)
                    ServerReachabilityStatus.PINGING -> Strings.serverPinging(isRu)
                },
                color = AppColors.SecondaryLabel,
                fontSize = 13.sp,
            )
        }
    }
}

/** "Ping 42 ms" once measured; the dash while unmeasured or unreachable. */
@Composable
internal fun ServerPingText(
    ping: Long?,
    status: ServerReachabilityStatus,
    isRu: Boolean,
    showLabel: Boolean,
    hasPingResult: Boolean,
) {
    val value = if (hasPingResult && ping != null && status != ServerReachabilityStatus.OFFLINE) {
        "$ping ms"
    } else {
        Strings.pingUnavailable(isRu)
    }
    // Under 150 ms is green and under 300 orange; the colour reads the ping alone, not the status.
    val color = when {
        ping == null || !hasPingResult -> AppColors.TertiaryLabel
        ping < 150 -> AppColors.Green
        ping < 300 -> AppColors.Orange
        else -> AppColors.Red
    }
    Text(
        text = if (showLabel) "${Strings.pingLabel(isRu)} $value" else value,
        color = color,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
    )
}

/** Label of the device card's note button. */
@Composable
internal fun RowScope.DeviceNoteButtonContent(isRu: Boolean) {
    Icon(Icons.Filled.Edit, contentDescription = null, modifier = Modifier.size(16.dp), tint = AppColors.Accent)
    Spacer(Modifier.width(4.dp))
    Text(Strings.devicesEditNote(isRu), color = AppColors.Accent, fontSize = 13.sp)
}

private val inboxTimeFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

/**
 * A server timestamp (ISO-8601, with offset or as UTC) in local "dd.MM.yyyy HH:mm"; text that is
 * not a timestamp is shown as it came, and a blank one as a dash.
 */
internal fun formatInboxTime(raw: String): String {
    if (raw.isBlank()) return "—"
    val instant = runCatching { Instant.parse(raw) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(raw).toInstant() }.getOrNull()
        ?: return raw
    return inboxTimeFormat.format(instant.atZone(ZoneId.systemDefault()))
}

/** One link of a notice body: Markdown `[label](url)` or a bare URL (labelled by its host). */
internal data class InboxLink(val label: String, val url: String)

private val markdownLink = Regex("""\[([^\]]+)]\((https?://[^)\s]+)\)""")
private val bareUrl = Regex("""https?://[^\s)\]]+""")

/** The links of a notice body, in order, each once. */
internal fun inboxNotificationLinks(body: String): List<InboxLink> {
    val links = markdownLink.findAll(body).map { InboxLink(it.groupValues[1], it.groupValues[2]) }.toMutableList()
    bareUrl.findAll(markdownLink.replace(body, "")).forEach { m ->
        links += InboxLink(m.value.substringAfter("://").substringBefore('/'), m.value)
    }
    return links.distinctBy { it.url }
}

/** The body as plain text for the card: Markdown links become their label, URLs are left out. */
internal fun String.previewText(): String =
    markdownLink.replace(this) { it.groupValues[1] }
        .let { bareUrl.replace(it, "") }
        .lines().joinToString("\n") { it.trimEnd() }
        .trim()
