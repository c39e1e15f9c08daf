/*
 * Keeps each bottom-sheet slot as a val on a singleton object, so its lambda is created once and
 * every sheet reuses that instance instead of building its own. All drag handles draw the Material
 * 3 default handle in one tint. The file-level opt-in covers the experimental Material 3 API for
 * every slot.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package world.invibe.ximera

import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas for the bottom sheets in App and RoutingSuggestionSheet:
 * tinted sheet drag handles and a fixed-height list item spacer.
 */

private typealias ComposeSlot = @Composable () -> Unit
/**
 * The LazyItemScope receiver matches the content type of a lazy list item, so a value of this type
 * can be passed straight in as item content.
 */
private typealias ComposeItemSpacerSlot = @Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit

/**
 * Returns body unchanged. The explicit ComposeSlot type is what makes each passed lambda
 * composable, which an untyped val lambda would not be.
 */
private fun PlainSlot(body: @Composable () -> Unit): ComposeSlot = body

@Suppress("ClassName")
object SheetSlots {
    /**
     * Each sheet has its own val even though the bodies match, so one sheet's handle can change
     * without touching the rest.
     */
    object AppSheets {
        internal val serversDragHandle = PlainSlot {
            // Every handle copy uses AppColors.TertiaryLabel, so changing the tint means editing
            // each one, including RoutingSheet.dragHandle.
            androidx.compose.material3.BottomSheetDefaults.DragHandle(
                color = AppColors.TertiaryLabel,
            )
        }
        internal val inboxDragHandle = PlainSlot {
            androidx.compose.material3.BottomSheetDefaults.DragHandle(
                color = AppColors.TertiaryLabel,
            )
        }
        internal val logsDragHandle = PlainSlot {
            androidx.compose.material3.BottomSheetDefaults.DragHandle(
                color = AppColors.TertiaryLabel,
            )
        }
        internal val bugReportDragHandle = PlainSlot {
            androidx.compose.material3.BottomSheetDefaults.DragHandle(
                color = AppColors.TertiaryLabel,
            )
        }
        internal val diagnosticsDragHandle = PlainSlot {
            androidx.compose.material3.BottomSheetDefaults.DragHandle(
                color = AppColors.TertiaryLabel,
            )
        }
        internal val speedTestDragHandle = PlainSlot {
            androidx.compose.material3.BottomSheetDefaults.DragHandle(
                color = AppColors.TertiaryLabel,
            )
        }
        /**
         * Typed directly rather than built with PlainSlot, since PlainSlot only yields
         * receiverless slots. The height stays a fixed 24 dp.
         */
        internal val itemSpacer: ComposeItemSpacerSlot = {
            androidx.compose.foundation.layout.Spacer(
                androidx.compose.ui.Modifier.height(24.dp),
            )
        }
        internal val devicesDragHandle = PlainSlot {
            androidx.compose.material3.BottomSheetDefaults.DragHandle(
                color = AppColors.TertiaryLabel,
            )
        }
        internal val appsDragHandle = PlainSlot {
            androidx.compose.material3.BottomSheetDefaults.DragHandle(
                color = AppColors.TertiaryLabel,
            )
        }
        internal val routesDragHandle = PlainSlot {
            androidx.compose.material3.BottomSheetDefaults.DragHandle(
                color = AppColors.TertiaryLabel,
            )
        }
    }

    object RoutingSheet {
        /**
         * Same body as the AppSheets handles, kept in its own object.
         */
        internal val dragHandle = PlainSlot {
            androidx.compose.material3.BottomSheetDefaults.DragHandle(
                color = AppColors.TertiaryLabel,
            )
        }
    }
}
