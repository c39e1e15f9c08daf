/*
 * Renders one server entry for a lazy list by wrapping the shared server row in a clickable
 * rounded card. A server counts as selected only when automatic selection is off and its address
 * matches the chosen server. Selection tints both the card fill and its border with the accent
 * colour.
 */
package world.invibe.ximera

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import world.invibe.ximera.shared.protocol.ServerInfo
import world.invibe.ximera.shared.viewmodel.ServerWithPing

internal class ServerListItem(
    private val items: List<ServerWithPing>,
    private val autoSelect: Boolean,
    private val selected: ServerInfo?,
    private val onSelect: (ServerInfo) -> Unit,
    private val isRu: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        // Servers are matched by address, so with autoSelect true no row is highlighted even when
        // selected would match.
        val isSel = !autoSelect && s.info.address == selected?.address
        Surface(
            onClick = remember(onSelect, s) { { onSelect(s.info) } },
            modifier = Modifier
                .padding(vertical = 4.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = if (isSel) AppColors.Accent.copy(alpha = 0.10f) else Color.Transparent,
            border = BorderStroke(1.dp, if (isSel) AppColors.Accent.copy(alpha = 0.35f) else AppColors.Separator),
        ) {
            ServerRow(s, isRu)
        }
    }
}
