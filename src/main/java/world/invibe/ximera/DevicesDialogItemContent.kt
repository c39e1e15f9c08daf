/*
 * Renders one device row of a lazy list: it reads the item at the given index as a TokenDevice,
 * picks a location label, and draws DeviceRowContent inside a transparent bordered panel that
 * shares the editing and note-draft state.
 */
package world.invibe.ximera

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import world.invibe.ximera.shared.protocol.TokenDevice

class DevicesDialogItemContent(
    private val items: List<Any?>,
    private val thisId: String,
    private val isRu: Boolean,
    private val editing: androidx.compose.runtime.MutableState<TokenDevice?>,
    private val noteDraft: androidx.compose.runtime.MutableState<String>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws unless the item at this index is a TokenDevice.
        val device = items[index] as TokenDevice
        val location = device.lastServerLocation.ifBlank { device.lastServerAddress }
            .ifBlank { "—" }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = panelShape,
            color = Color.Transparent,
            border = panelBorder(),
        ) {
            DeviceRowContent(device, thisId, isRu, location, editing, noteDraft)()
        }
    }
}
