/*
 * Draws one server as a padded two-line entry: the location name with an optional flag beside its
 * load percentage, then a status badge and ping text, all taken from one ServerWithPing.
 */
package world.invibe.ximera

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import world.invibe.ximera.shared.ui.CountryFlag
import world.invibe.ximera.shared.viewmodel.ServerWithPing

@Composable
fun ServerRow(server: ServerWithPing, isRu: Boolean) {
    Column(Modifier.padding(16.dp).fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // The location is split into a flag and a name; weight(1f) lets a long name ellipsize
            // rather than crowd out the load text on the right.
            val (flag, name) = extractFlagAndName(server.info.location)
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                // The flag and its 8 dp gap appear only when a flag was found, so names without
                // one start flush left.
                if (flag.isNotEmpty()) { CountryFlag(flag, width = 22.dp, height = 15.dp, emojiFontSize = 16.sp); Spacer(Modifier.width(8.dp)) }
                Text(name, Modifier.weight(1f), color = AppColors.Label, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Thresholds are strict: a load of 70 shows orange, 71 red, 30 green and 31 orange.
            val loadColor = when { server.info.currentLoad > 70 -> AppColors.Red; server.info.currentLoad > 30 -> AppColors.Orange; else -> AppColors.Green }
            Text("${server.info.currentLoad}%", color = loadColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // The badge and the ping text get the same status, language and ping-result arguments,
            // so both halves show the same state.
            ServerStatusBadge(server.status, isRu, true, server.hasPingResult)
            ServerPingText(server.ping, server.status, isRu, true, server.hasPingResult)
        }
    }
}
