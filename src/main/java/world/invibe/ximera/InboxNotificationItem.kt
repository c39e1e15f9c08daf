/*
 * Renders one inbox notification as a lazy-list row, taking the notice by index from the list
 * given at construction. Tapping the card passes the notice to the view model. Each link found in
 * the notice body gets its own button, which opens that URL through the platform URI handler. The
 * title and the body preview are cut off with an ellipsis, and an accent dot marks notices that
 * are not yet read.
 */
package world.invibe.ximera

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import world.invibe.ximera.shared.protocol.InboxNotification
import world.invibe.ximera.shared.viewmodel.VpnViewModel

/**
 * The list is indexed directly in invoke, so the index passed in must lie inside it or the call
 * throws.
 */
internal class InboxNotificationItem(
    private val items: List<InboxNotification>,
    private val viewModel: VpnViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val notice = items[index]
        // The card's click lambda is remembered, keyed on the notice and view model, so a new
        // lambda is only built when either of them changes.
        Surface(
            onClick = remember(notice, viewModel) { { viewModel.openInboxLink(notice) } },
            modifier = Modifier.fillMaxWidth(),
            shape = panelShape,
            color = Color.Transparent,
            border = panelBorder(),
        ) {
            // The handler is read here in composable scope because the link click lambdas run
            // outside composition and cannot read a composition local themselves.
            val uriHandler = LocalUriHandler.current
            Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
                Row(verticalAlignment = Alignment.Top) {
                    // Weight 1 gives this column all the width left after the unread dot, which
                    // keeps the dot pinned to the row's end.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = notice.title,
                            style = MaterialTheme.typography.titleMedium,
                            color = AppColors.Label,
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            text = notice.body.previewText(),
                            style = MaterialTheme.typography.bodyMedium,
                            color = AppColors.SecondaryLabel,
                            modifier = Modifier.padding(top = 10.dp),
                            maxLines = 4,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // One button is drawn per link found in the body, and none when the body
                        // holds no links; a tap on a link button is handled by that button rather
                        // than by the card.
                        inboxNotificationLinks(notice.body).forEach { link ->
                            TextButton(
                                onClick = { uriHandler.openUri(link.url) },
                                contentPadding = PaddingValues(0.dp),
                            ) {
                                Icon(
                                    Icons.Filled.OpenInBrowser,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = AppColors.Accent,
                                )
                                // A single space acts as the gap between the icon and the label.
                                Text(" ")
                                Text(
                                    text = link.label,
                                    style = MaterialTheme.typography.labelLarge,
                                    color = AppColors.Accent,
                                    maxLines = 3,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                    // Read notices show no dot, so the text column then widens to the full row.
                    if (!notice.read) {
                        Box(
                            modifier = Modifier
                                .padding(start = 10.dp)
                                .size(10.dp)
                                .clip(CircleShape)
                                .background(AppColors.Accent),
                        )
                    }
                }
            }
        }
    }
}
