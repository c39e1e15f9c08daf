package world.invibe.ximera.shared.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import world.invibe.ximera.shared.viewmodel.DailyTrafficBucket

// Interactive daily traffic chart: selected day summary with a style toggle, tappable and
// draggable bars, axis labels and the period stats row.
@Composable
fun InteractiveTrafficHistoryChart(
    history: List<DailyTrafficBucket>,
    accentColor: Color,
    surfaceColor: Color,
    labelColor: Color,
    secondaryColor: Color,
    tertiaryColor: Color,
    separatorColor: Color,
    isRu: Boolean,
    modifier: Modifier = Modifier,
) {
    // Later steps call history.first() and history.last(), which throw on an empty list, so an
    // empty history draws nothing at all.
    if (history.isEmpty()) return

    var chartStyle by remember { mutableStateOf(ChartStyle.BARS) }
    var selectedIndex by remember { mutableStateOf<Int?>(null) }
    val periodTotal = remember(history) { history.sumOf { it.bytes } }
    // The scale never drops below 1 MiB (1 * 1024 * 1024 = 1,048,576 bytes). A period of tiny days
    // therefore stays short instead of filling the height, and the division below never divides by
    // zero.
    val maxBytes = remember(history) { (history.maxOfOrNull { it.bytes } ?: 0L).coerceAtLeast(1L * 1024 * 1024) }
    // Integer division truncates: 10 bytes over 3 days shows 3 bytes per day.
    val avgBytes = remember(history) { if (history.isNotEmpty()) periodTotal / history.size else 0L }
    // When several days tie for the maximum, maxByOrNull keeps the first one, so only that bucket
    // gets the peak highlight.
    val peakBucket = remember(history) { history.maxByOrNull { it.bytes } }

    // Selected value
    val activeBucket = selectedIndex?.let { history.getOrNull(it) } ?: history.lastOrNull()

    Column(modifier = modifier.fillMaxWidth()) {
        // ── Selected day display + style toggle ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Selected day / value
            Column {
                if (activeBucket != null) {
                    val d = activeBucket.day
                    // The last bucket is treated as today; the x-axis "Today" label relies on the
                    // same ordering.
                    val isToday = d == history.last().day
                    val dateLabel = if (isToday) {
                        if (isRu) "Сегодня (${formatDayMonth(d, true)})"
                        else "Today (${formatDayMonth(d, false)})"
                    } else formatDayMonth(d, isRu)
                    Text(dateLabel, color = secondaryColor, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                    Text(formatByteSize(activeBucket.bytes), color = labelColor, fontSize = 16.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.3).sp)
                }
            }

            // Style toggle
            Surface(shape = RoundedCornerShape(8.dp), color = Color.Transparent, border = BorderStroke(1.dp, separatorColor)) {
                Row(modifier = Modifier.padding(2.dp), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                    // LINES / BARS / TOTAL tab buttons
                    listOf(
                        ChartStyle.LINES to if (isRu) "ЛИНИИ" else "LINES",
                        ChartStyle.BARS to if (isRu) "СТОЛБЦЫ" else "BARS",
                        ChartStyle.AREA to if (isRu) "ОБЩЕЕ" else "TOTAL",
                    ).forEach { (style, label) ->
                        val selected = chartStyle == style
                        Surface(
                            shape = RoundedCornerShape(6.dp),
                            color = if (selected) surfaceColor.copy(alpha = 0.9f) else Color.Transparent,
                            modifier = Modifier.clickable { chartStyle = style },
                        ) {
                            Text(
                                label,
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 0.3.sp,
                                color = if (selected) labelColor else tertiaryColor,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
                            )
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(14.dp))

        // ── Interactive bar chart ──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(110.dp),
        ) {
            // Bars with the selected day highlighted; tap or drag selects a day
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(history) {
                        // Both gesture blocks are keyed on history, so they restart with the new
                        // list and size whenever the data changes.
                        detectTapGestures { offset ->
                            val n = history.size
                            if (n > 0) {
                                val fraction = offset.x / size.width
                                // The x position maps to one of n equal slots. Example: width 300,
                                // n 30, tap at x 155 gives 0.517 * 30 = 15.5, which truncates to
                                // 15. coerceIn keeps the index in range at the right edge.
                                val idx = (fraction * n).toInt().coerceIn(0, n - 1)
                                selectedIndex = idx
                            }
                        }
                    }
                    .pointerInput(history) {
                        // Dragging updates the selection continuously. onDragEnd keeps the last
                        // selected day rather than clearing it.
                        detectDragGestures(
                            onDragStart = { offset ->
                                val n = history.size
                                if (n > 0) {
                                    val fraction = offset.x / size.width
                                    val idx = (fraction * n).toInt().coerceIn(0, n - 1)
                                    selectedIndex = idx
                                }
                            },
                            onDragEnd = {},
                            onDrag = { change, _ ->
                                val n = history.size
                                if (n > 0) {
                                    // During a drag the pointer can leave the canvas, giving x < 0
                                    // or x > width; coerceIn pins the index to the first or last
                                    // day.
                                    val fraction = change.position.x / size.width
                                    val idx = (fraction * n).toInt().coerceIn(0, n - 1)
                                    selectedIndex = idx
                                }
                            },
                        )
                    },
            ) {
                val h = size.height
                val cw = size.width
                val barGap = 2.dp.toPx()
                // When the clamp is not hit, each slot is barW + barGap = cw / n wide, which
                // matches the tap mapping. Example: 300px over 30 days with a 2px gap gives 8px
                // bars.
                val barW = (cw / history.size - barGap).coerceAtLeast(1.dp.toPx())

                // Baseline
                drawLine(separatorColor.copy(alpha = 0.5f), Offset(0f, h), Offset(cw, h), 1.dp.toPx())

                // Draw bars or histogram
                history.forEachIndexed { i, bucket ->
                    val fraction = (bucket.bytes.toFloat() / maxBytes).coerceIn(0.02f, 1f) // at least 2% of the height
                    // Keeping 4dp of headroom leaves room for the 4dp-radius AREA marker drawn at
                    // the top of a full-height bar.
                    val barH = fraction * (h - 4.dp.toPx())
                    val x = i * (barW + barGap)
                    val isSelected = selectedIndex == i
                    // Selection takes priority over the peak highlight; every other bar is dimmed.
                    val alpha = when {
                        isSelected -> 1f
                        bucket == peakBucket -> 0.85f
                        else -> 0.45f
                    }

                    // The three styles share the geometry computed above and differ only in how
                    // each bucket is painted.
                    when (chartStyle) {
                        ChartStyle.BARS -> {
                            if (barH > 0f) drawRoundRect(
                                color = if (isSelected) labelColor else accentColor.copy(alpha = alpha),
                                topLeft = Offset(x, h - barH),
                                size = androidx.compose.ui.geometry.Size(barW, barH),
                                cornerRadius = androidx.compose.ui.geometry.CornerRadius(2.dp.toPx()),
                            )
                        }
                        ChartStyle.AREA -> {
                            if (isSelected) {
                                // In AREA mode only the selected day gets a marker dot at its top
                                // and a full-height vertical guide.
                                drawCircle(labelColor, radius = 4.dp.toPx(), center = Offset(x + barW / 2, h - barH))
                                drawLine(labelColor.copy(alpha = 0.2f), Offset(x + barW / 2, 0f), Offset(x + barW / 2, h), 1.dp.toPx())
                            }
                            if (barH > 0f) drawRoundRect(
                                color = accentColor.copy(alpha = if (isSelected) 0.8f else 0.35f),
                                topLeft = Offset(x, h - barH),
                                size = androidx.compose.ui.geometry.Size(barW, barH),
                                cornerRadius = androidx.compose.ui.geometry.CornerRadius(1.dp.toPx()),
                            )
                        }
                        // LINES draws only the selected bucket's outline; the other buckets use a
                        // transparent stroke and are invisible.
                        ChartStyle.LINES -> {
                            if (barH > 0f) drawRoundRect(
                                color = if (isSelected) accentColor else Color.Transparent,
                                topLeft = Offset(x, h - barH),
                                size = androidx.compose.ui.geometry.Size(barW, barH),
                                cornerRadius = androidx.compose.ui.geometry.CornerRadius(2.dp.toPx()),
                                style = Stroke(1.dp.toPx()),
                            )
                            if (isSelected) {
                                // A horizontal tick marks the selected value at the top of its
                                // outline.
                                drawLine(labelColor.copy(alpha = 0.3f), Offset(x, h - barH), Offset(x + barW, h - barH), 1.5.dp.toPx())
                            }
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(8.dp))

        // X-axis labels
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(formatDayMonth(history.first().day, isRu), color = tertiaryColor, fontSize = 10.sp)
            // A middle label is shown only for more than two days. With 30 days it shows
            // history[15].
            if (history.size > 2) Text(formatDayMonth(history[history.size / 2].day, isRu), color = tertiaryColor, fontSize = 10.sp)
            // The right-hand label is the literal "Today", not a formatted date.
            Text(if (isRu) "Сегодня" else "Today", color = tertiaryColor, fontSize = 10.sp)
        }

        Spacer(Modifier.height(14.dp))

        // Summary stats row
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = Color.Transparent,
            border = BorderStroke(1.dp, separatorColor),
        ) {
            Row(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                // Total
                Column(modifier = Modifier.weight(1f).padding(horizontal = 6.dp)) {
                    Text(if (isRu) "ВСЕГО" else "TOTAL", color = tertiaryColor, fontSize = 8.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
                    Text(formatByteSize(periodTotal), color = labelColor, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
                // Divider
                Box(modifier = Modifier.weight(0.01f).height(20.dp).background(separatorColor))
                // Avg
                Column(modifier = Modifier.weight(1f).padding(horizontal = 6.dp)) {
                    Text(if (isRu) "СРЕДНЕ" else "AVG/DAY", color = tertiaryColor, fontSize = 8.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
                    Text(formatByteSize(avgBytes), color = labelColor, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
                // Divider
                Box(modifier = Modifier.weight(0.01f).height(20.dp).background(separatorColor))
                // Peak
                Column(modifier = Modifier.weight(1f).padding(horizontal = 6.dp)) {
                    Text(if (isRu) "ПИК" else "PEAK", color = tertiaryColor, fontSize = 8.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
                    // peakBucket is non-null once history is non-empty; the 0 fallback only
                    // satisfies the nullable type.
                    Text(formatByteSize(peakBucket?.bytes ?: 0L), color = accentColor, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
