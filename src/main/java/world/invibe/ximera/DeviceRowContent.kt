/*
 * Renders one device entry as a composable. The entry shows a name and online-status header, a
 * marker when the device is the current one, platform details, the node location, the last-seen
 * time and the note, followed by a button that starts note editing. The row keeps no state of its
 * own. Editing goes through two MutableState holders from the caller, and a click fills both: the
 * device being edited and a note draft prefilled from that device.
 */
package world.invibe.ximera

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import world.invibe.ximera.shared.protocol.TokenDevice

/**
 * Implements the composable function type, so an instance can be passed wherever composable
 * content is expected. The device, thisId, isRu and location values are fixed for the life of the
 * instance.
 */
internal class DeviceRowContent(
    private val device: TokenDevice,
    private val thisId: String,
    private val isRu: Boolean,
    private val location: String,
    private val editingState: MutableState<TokenDevice?>,
    private val noteDraftState: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the name all width left over after the status text, so a long
                // name wraps to two lines and then ellipsizes instead of pushing the status off
                // the row.
                Text(
                    text = device.displayName(),
                    modifier = Modifier.weight(1f),
                    color = AppColors.Label,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = if (device.online) Strings.devicesOnline(isRu) else Strings.devicesOffline(isRu),
                    color = if (device.online) AppColors.Green else AppColors.TertiaryLabel,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
            // The marker appears only when the row's deviceId exactly equals thisId.
            if (device.deviceId == thisId) {
                Text(
                    text = Strings.devicesThisDevice(isRu),
                    color = AppColors.Accent,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            // Blank fields are dropped before joining, so no stray separators appear. For example,
            // platform "Android", a blank model and osName "14" give "Android · 14". If all three
            // are blank, the result is empty and the check below skips the line.
            val platformBits = listOfNotNull(
                device.platform.takeIf { it.isNotBlank() },
                device.deviceModel.takeIf { it.isNotBlank() },
                device.osName.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            if (platformBits.isNotBlank()) {
                Text(
                    text = platformBits,
                    color = AppColors.SecondaryLabel,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            Text(
                text = Strings.devicesNode(isRu, location),
                color = AppColors.SecondaryLabel,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 2.dp),
            )
            Text(
                text = Strings.devicesLastSeen(isRu, formatInboxTime(device.lastSeen)),
                color = AppColors.TertiaryLabel,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 2.dp),
            )
            // The note is trimmed only for display, so a whitespace-only note shows the no-note
            // placeholder, while the edit draft below receives the untrimmed note.
            Text(
                text = device.note.trim().ifEmpty { Strings.devicesNoNote(isRu) },
                color = AppColors.SecondaryLabel,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
            // The click lambda is keyed on device, so it is rebuilt when the row shows a different
            // device and never writes a previously shown device into editingState.
            val openEdit = remember(device) {
                {
                    editingState.value = device
                    noteDraftState.value = device.note
                }
            }
            TextButton(
                onClick = openEdit,
                contentPadding = PaddingValues(0.dp),
            ) {
                DeviceNoteButtonContent(isRu = isRu)
            }
        }
    }
}
