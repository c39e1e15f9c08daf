/*
 * Draws three Compose charts and provides byte, rate and day formatters for them: a daily traffic
 * history with selectable days, a live download/upload speed line chart and an animated
 * speedometer gauge. In the history chart, the composable creates two MutableStates, the chart
 * style and the selected day index. Gesture handlers and the style toggle write them, and
 * drawTrafficHistoryBody reads their values while drawing, so any change redraws the canvas. Each
 * chart computes its scale ceiling with remember and maps every value to a 0..1 fraction of the
 * drawable height, clamping values above the ceiling. All visible text switches between Russian
 * and English through the isRu flag passed to every helper.
 */
package world.invibe.ximera.shared.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import world.invibe.ximera.shared.viewmodel.DailyTrafficBucket
import world.invibe.ximera.shared.viewmodel.SpeedDataPoint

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
    // An empty history draws nothing. The code below calls history.first() and history.last() and
    // divides the width by the bucket count, so it needs at least one bucket.
    if (history.isEmpty()) return

    // The style state is created here and not inside the selector so that the toggle and the
    // Canvas draw lambda share one object. It starts as BARS and survives recomposition.
    val chartStyleState = remember { mutableStateOf(ChartStyle.BARS) }
    // Null means no day has been picked, and the header then shows the last bucket. The index is
    // not keyed to history, so it can outlive a shorter list. getOrNull here and the index checks
    // in the drawing code return nothing for an index past the end.
    val selectedIndexState = remember { mutableStateOf<Int?>(null) }
    // Gesture lambdas write through this delegate. The state object itself is passed to the draw
    // function so that it reads the current index at draw time.
    var selectedIndex by selectedIndexState
    val periodTotal = remember(history) { history.sumOf { it.bytes } }
    // The scale ceiling is the largest day, but never less than 1 MiB (1048576 bytes), so a period
    // of small days does not fill the chart. For example, a maximum of 200 KB gives 204800 /
    // 1048576 ≈ 0.195, a bar about a fifth of the height. The floor also keeps the divisor
    // positive for both drawing styles.
    val maxBytes = remember(history) { (history.maxOfOrNull { it.bytes } ?: 0L).coerceAtLeast(1L * 1024 * 1024) }
    // Integer division truncates, so 10 bytes over 3 days gives an average of 3 bytes.
    val avgBytes = remember(history) { if (history.isNotEmpty()) periodTotal / history.size else 0L }
    // When several days tie, maxByOrNull returns the first of them. That bucket drives both the
    // peak marker in the curve style and the Peak Day metric.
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
                // activeBucket is null only for an empty history, which the early return already
                // excludes.
                if (activeBucket != null) {
                    val d = activeBucket.day
                    // A day counts as "today" when its string equals the last bucket's day. The
                    // wall clock is never consulted, so the last bucket is always labelled Today.
                    val isToday = d == history.last().day
                    val dateLabel = if (isToday) {
                        if (isRu) "Сегодня (${formatDayMonth(d, true)})"
                        else "Today (${formatDayMonth(d, false)})"
                    } else formatDayMonth(d, isRu)
                    Text(dateLabel, color = secondaryColor, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                    // For example, a 1536-byte day shows as "1.5 KB".
                    Text(formatByteSize(activeBucket.bytes), color = labelColor, fontSize = 16.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.3).sp)
                }
            }

            // Style toggle
            Surface(shape = RoundedCornerShape(8.dp), color = Color.Transparent, border = BorderStroke(1.dp, separatorColor)) {
                // The selector writes chartStyleState. The Canvas reads the same state during
                // drawing, so a toggle switches between bars and curve without rebuilding the
                // Canvas.
                ChartStyleSelector(labelColor, chartStyleState, isRu, surfaceColor, tertiaryColor)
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
                        // A tap maps to a day through its horizontal fraction of the width times
                        // the bucket count, truncated and clamped. For example, with a width of
                        // 300 and 30 days, a tap at x = 155 gives 0.517 × 30 = 15.5, which selects
                        // index 15. The clamp covers a tap exactly on the right edge, where the
                        // fraction 1.0 would give n.
                        detectTapGestures { offset ->
                            val n = history.size
                            if (n > 0) {
                                val fraction = offset.x / size.width
                                val idx = (fraction * n).toInt().coerceIn(0, n - 1)
                                selectedIndex = idx
                            }
                        }
                    }
                    .pointerInput(history) {
                        // Drag uses the same x-to-index mapping as tap, so the selection follows
                        // the finger. onDragStart selects at once, before any movement.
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
                                    // The pointer can leave the canvas while dragging, so the
                                    // fraction can fall below 0 or rise above 1. The clamp pins
                                    // the selection to the first or last day. For example, x = -40
                                    // gives a negative product that becomes index 0.
                                    val fraction = change.position.x / size.width
                                    val idx = (fraction * n).toInt().coerceIn(0, n - 1)
                                    selectedIndex = idx
                                }
                            },
                        )
                    },
            ) {
                // The state objects are passed rather than their values. Because the draw function
                // reads .value during drawing, a change of selection or style invalidates only the
                // drawing.
                drawTrafficHistoryBody(history, separatorColor, maxBytes, labelColor, accentColor, chartStyleState, selectedIndexState, peakBucket)
            }
        }

        Spacer(Modifier.height(8.dp))

        // X-axis labels
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // The axis shows the first day on the left, the middle bucket only when there are more
            // than two days, and always "Today" on the right. For example, 7 days put index 3 in
            // the middle.
            Text(formatDayMonth(history.first().day, isRu), color = tertiaryColor, fontSize = 10.sp)
            if (history.size > 2) Text(formatDayMonth(history[history.size / 2].day, isRu), color = tertiaryColor, fontSize = 10.sp)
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
            // The metrics come from the remembered totals above, so they change only when history
            // changes, not when a day is selected.
            PeriodMetricsRow(isRu, periodTotal, avgBytes, peakBucket, tertiaryColor, labelColor, separatorColor, accentColor)
        }
    }
}

/**
 * Live speed wave chart with dual traces.
 *
 * Renders:
 * - Top header: ↓ download speed + ↑ upload speed (violet) with peak
 * - Area gradient fill under the download trace
 * - Glow stroke + sharp line for each trace
 * - Pulsing dot at current position
 * - Floor/ceiling dashed grid lines
 *
 * @param speedHistory speed samples
 * @param downloadBps current download bytes/sec (for header display)
 * @param uploadBps current upload bytes/sec (for header display)
 * @param surfaceColor card surface color
 * @param labelColor color for download trace and header
 * @param secondaryColor color for peak label
 * @param separatorColor color for grid lines
 * @param isRu Russian localization for "peak" label
 */
@Composable
fun LiveSpeedWaveChart(
    speedHistory: List<SpeedDataPoint>,
    downloadBps: Long,
    uploadBps: Long,
    surfaceColor: Color,
    labelColor: Color,
    secondaryColor: Color,
    separatorColor: Color,
    isRu: Boolean,
    modifier: Modifier = Modifier
) {
    // Scale: max bps across entire window, floored at 100 KB/s
    val maxBps = remember(speedHistory, downloadBps, uploadBps) {
        // Both traces share one ceiling, the larger of download and upload in each sample, so the
        // two lines stay comparable.
        val histMax = speedHistory.maxOfOrNull { maxOf(it.downBps, it.upBps) } ?: 0L
        val current = maxOf(downloadBps, uploadBps)
        // Including the current rates keeps the header values and the download dot inside the
        // scale, even before those rates reach the history. For example, a history maximum of 50
        // KB/s and a current rate of 20 KB/s leave m below the floor, so the ceiling becomes
        // 102400 and the peak label reads "100.0 KB/s".
        val m = if (current > histMax) current else histMax
        if (m < 102_400) 102_400L else m
    }

    // Pulsing dot animation
    val infiniteTransition = rememberInfiniteTransition()
    // The radius swings from 3 to 6.5 px and back, 1.2 s each way, without end. The dot halos
    // below scale it by fixed factors.
    val pulseRadius by infiniteTransition.animateFloat(
        initialValue = 3f,
        targetValue = 6.5f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        )
    )

    // The header row shows the current rates and the scale ceiling as the peak label. The Canvas
    // below draws the history traces against that same ceiling.
    Column(modifier = modifier.fillMaxWidth()) {
        // Header: ↓ download + ↑ upload speed + peak
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Download speed
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(labelColor, CircleShape)
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    "↓ ${formatSpeedBps(downloadBps)}",
                    color = labelColor,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.3).sp
                )
            }
            // Upload speed
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(ChartColors.Violet, CircleShape)
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    "↑ ${formatSpeedBps(uploadBps)}",
                    color = ChartColors.Violet,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.3).sp
                )
            }
            // Peak label
            Text(
                "${if (isRu) "макс" else "peak"} ${formatSpeedBps(maxBps)}",
                color = secondaryColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            )
        }

        Spacer(Modifier.height(10.dp))

        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(84.dp)
        ) {
            val w = size.width
            val h = size.height
            // Padding is in raw pixels. chartH is the band in which a value of zero sits on the
            // lower dashed line at padT + chartH and maxBps sits on the upper line at padT.
            val padT = 8f
            val padB = 6f
            val chartH = h - padT - padB

            // Floor / ceiling grid lines
            drawLine(
                color = separatorColor,
                start = Offset(0f, padT + chartH),
                end = Offset(w, padT + chartH),
                strokeWidth = 1f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 6f))
            )
            // The ceiling line is drawn fainter than the floor, at 40% of the separator colour's
            // alpha.
            drawLine(
                color = separatorColor.copy(alpha = 0.4f),
                start = Offset(0f, padT),
                end = Offset(w, padT),
                strokeWidth = 1f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 6f))
            )

            // At least two samples are needed because xOf divides by n - 1. With fewer, only the
            // grid lines appear.
            if (speedHistory.size >= 2) {
                val n = speedHistory.size
                // Samples are spaced evenly from x = 0 to x = w. For example, n = 5 and w = 400
                // give 0, 100, 200, 300 and 400.
                val xOf = { i: Int -> w * i / (n - 1).toFloat() }
                // A value is inverted into screen y. For example, with padT = 8 and chartH = 70,
                // half of maxBps lands at 8 + 70 × 0.5 = 43. The clamp pins values above the
                // ceiling to the top line.
                val yOf = { v: Long -> padT + chartH * (1f - (v.toFloat() / maxBps).coerceIn(0f, 1f)) }

                // === Download trace ===
                // Area gradient under download line
                val areaPath = androidx.compose.ui.graphics.Path().apply {
                    // The fill path starts on the floor under the first sample, follows the trace
                    // and drops back to the floor under the last sample. Closing it encloses only
                    // the area under the download line.
                    moveTo(xOf(0), padT + chartH)
                    speedHistory.forEachIndexed { i, point ->
                        lineTo(xOf(i), yOf(point.downBps))
                    }
                    lineTo(xOf(n - 1), padT + chartH)
                    close()
                }
                // The fill reuses labelColor's channels with its own alpha, fading from 30% at the
                // ceiling to 2% at the floor.
                drawPath(areaPath, Brush.verticalGradient(
                    colors = listOf(
                        Color(labelColor.red, labelColor.green, labelColor.blue, 0.30f),
                        Color(labelColor.red, labelColor.green, labelColor.blue, 0.02f)
                    ),
                    startY = padT,
                    endY = padT + chartH
                ))

                // Glow + core stroke for download
                val dlLine = androidx.compose.ui.graphics.Path().apply {
                    speedHistory.forEachIndexed { i, point ->
                        if (i == 0) moveTo(xOf(i), yOf(point.downBps))
                        else lineTo(xOf(i), yOf(point.downBps))
                    }
                }
                // The wide translucent glow is drawn first, then the 1.7 px core on top of it, so
                // the sharp line stays crisp over its halo.
                drawPath(dlLine, labelColor.copy(alpha = 0.25f),
                    style = Stroke(width = 4f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                drawPath(dlLine, labelColor,
                    style = Stroke(width = 1.7f, cap = StrokeCap.Round, join = StrokeJoin.Round))

                // === Upload trace ===
                // Glow + core stroke for upload, without area fill
                val ulLine = androidx.compose.ui.graphics.Path().apply {
                    speedHistory.forEachIndexed { i, point ->
                        if (i == 0) moveTo(xOf(i), yOf(point.upBps))
                        else lineTo(xOf(i), yOf(point.upBps))
                    }
                }
                // The upload glow is dimmed twice, by the colour's 0.15 alpha and by the 0.5 draw
                // alpha. This keeps it fainter than the download glow.
                drawPath(ulLine, ChartColors.Violet.copy(alpha = 0.15f),
                    style = Stroke(width = 2.5f, cap = StrokeCap.Round, join = StrokeJoin.Round),
                    alpha = 0.5f)
                drawPath(ulLine, ChartColors.Violet,
                    style = Stroke(width = 1.2f, cap = StrokeCap.Round, join = StrokeJoin.Round),
                    alpha = 0.9f)

                // Pulsing dot at download end
                val lastDlX = xOf(n - 1)
                // The download dot's height comes from the current downloadBps rather than the
                // last sample. When the two differ, the dot sits above or below the end of the
                // line.
                val lastDlY = yOf(downloadBps)

                // Circles paint in order, from the pulsing outer halo (2× radius, 6 to 13 px) and
                // the mid ring (1.3×) to the fixed core and its white centre. Later circles cover
                // earlier ones.
                drawCircle(labelColor.copy(alpha = 0.15f), pulseRadius * 2f, Offset(lastDlX, lastDlY))
                drawCircle(labelColor.copy(alpha = 0.4f), pulseRadius * 1.3f, Offset(lastDlX, lastDlY))
                drawCircle(labelColor, 2.6f, Offset(lastDlX, lastDlY))
                drawCircle(Color.White, 1.3f, Offset(lastDlX, lastDlY))

                // Pulsing dot at upload end
                val lastUlX = xOf(n - 1)
                // The upload dot, unlike the download dot, sits on the last sample of the upload
                // trace.
                val lastUlY = yOf(speedHistory.last().upBps)

                drawCircle(ChartColors.Violet.copy(alpha = 0.15f), pulseRadius * 1.8f, Offset(lastUlX, lastUlY))
                drawCircle(ChartColors.Violet.copy(alpha = 0.4f), pulseRadius * 1.2f, Offset(lastUlX, lastUlY))
                drawCircle(ChartColors.Violet, 2.2f, Offset(lastUlX, lastUlY))
                drawCircle(Color.White, 1.0f, Offset(lastUlX, lastUlY))
            }
        }
    }
}

/**
 * Спидометр с анимированным значением скорости и пилюлей статуса.
 */
@Composable
fun SpeedometerGauge(
    currentMbps: Double,
    maxGaugeMbps: Double = 100.0,
    statusLabel: String? = null,
    statusColor: Color? = null,
    accentColor: Color,
    surfaceColor: Color,
    labelColor: Color,
    secondaryColor: Color,
    isRu: Boolean,
    modifier: Modifier = Modifier
) {
    // Динамический максимум шкалы: расширяется ступенями при высоких скоростях
    val effectiveMax = remember(currentMbps, maxGaugeMbps) {
        // Above 100 Mbps the scale steps up: more than 500 gives 1000, more than 200 gives 500,
        // and more than 100 gives 200. For example, 150 Mbps uses a 200 scale and fills 75% of the
        // arc. Exactly 100 keeps the default maximum.
        when {
            currentMbps > 500.0 -> 1000.0
            currentMbps > 200.0 -> 500.0
            currentMbps > 100.0 -> 200.0
            else -> maxGaugeMbps
        }
    }

    // The fraction is clamped to 0..1. If a caller passes a maxGaugeMbps below the current speed
    // while the speed is 100 or less, the arc stays full.
    val targetFraction = (currentMbps / effectiveMax).coerceIn(0.0, 1.0).toFloat()
    
    // Анимированная доля заполнения шкалы
    val animatedFraction = animateFloatAsState(
        targetValue = targetFraction,
        animationSpec = tween(350, easing = FastOutSlowInEasing),
        label = "gaugeAnimation"
    )
    
    // Плавный счетчик цифр Mbps
    val animatedDisplayedMbps by animateFloatAsState(
        targetValue = currentMbps.toFloat(),
        animationSpec = tween(250, easing = LinearOutSlowInEasing),
        label = "gaugeNumberAnimation"
    )
    
    // The first matching threshold wins. For example, 30 Mbps gives the Full HD label, and zero or
    // negative speeds give the "ready to test" text.
    val qualityLabel = when {
        currentMbps >= 50.0 -> if (isRu) "Превосходно (4K Ultra HD)" else "Excellent (4K Ultra HD)"
        currentMbps >= 25.0 -> if (isRu) "Отлично (Full HD / Игры)" else "Great (Full HD / Gaming)"
        currentMbps >= 10.0 -> if (isRu) "Хорошо (Стриминг)" else "Good (HD Streaming)"
        currentMbps > 0.0 -> if (isRu) "Нормально (Серфинг)" else "Fair (Web Browsing)"
        else -> if (isRu) "Готов к проверке" else "Ready to test"
    }
    
    // Only two colours come out of this: labelColor from 25 Mbps up and secondaryColor below that.
    val qualityColor = when {
        currentMbps >= 50.0 -> labelColor
        currentMbps >= 25.0 -> labelColor
        currentMbps >= 10.0 -> secondaryColor
        else -> secondaryColor
    }
    
    // An explicit status label replaces the quality text. The colour is statusColor when given,
    // otherwise accentColor when a label was given without a colour, otherwise the quality colour.
    val displayPillLabel = statusLabel ?: qualityLabel
    val displayPillColor = statusColor ?: if (statusLabel != null) accentColor else qualityColor

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Само тело спидометра
        Box(
            modifier = Modifier
                .size(210.dp)
                .padding(10.dp),
            contentAlignment = Alignment.Center
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawSpeedometerGauge(
                    labelColor = labelColor,
                    accentColor = accentColor,
                    animatedFraction = animatedFraction,
                )
            }

            // Значение Мбпс и единица измерения крупными цифрами
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Округляем до 1 знака после запятой
                val roundedMbps = (animatedDisplayedMbps * 10.0).roundToInt() / 10.0
                // The animated value is rounded to one decimal, so 37.46 becomes 37.5. Because the
                // result is a Double, a whole value still prints as "40.0".
                Text(
                    text = roundedMbps.toString(),
                    color = labelColor,
                    fontSize = 38.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = (-1.5).sp
                )
                Text(
                    text = "Mbps",
                    color = secondaryColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
            }
        }

        // Пилюля статуса
        Spacer(modifier = Modifier.height(4.dp))
        // The pill derives its background (12% alpha) and its border (35% alpha) from the same
        // colour as its text.
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = displayPillColor.copy(alpha = 0.12f),
            border = androidx.compose.foundation.BorderStroke(1.dp, displayPillColor.copy(alpha = 0.35f))
        ) {
            // The text and its padding come from speedometerGaugePill, and this Surface supplies
            // the shape and tint.
            speedometerGaugePill(displayPillLabel = displayPillLabel, displayPillColor = displayPillColor)
        }
    }
}

// ── wave path builder ─────────────────────────────────────────────────────────
private fun buildWavePaths(
    speedHistory: List<SpeedDataPoint>,
    canvasHeight: Float,
    maxBps: Long,
    slotWidth: Float,
    drawScope: androidx.compose.ui.graphics.drawscope.DrawScope,
    extractor: (SpeedDataPoint) -> Long,
): Pair<Path, Path> {
    var line = Path()
    var fill = Path()

    // Each sample becomes a point at x = i × slotWidth. Its y puts zero 4dp above the bottom and a
    // full value 6dp below the top, since h - 4dp - (h - 10dp) = 6dp.
    val points = speedHistory.mapIndexed { i, dp ->
        val fraction = (extractor(dp).toFloat() / maxBps).coerceIn(0f, 1f)
        val x = i * slotWidth
        val y = with(drawScope) {
            canvasHeight - 4.dp.toPx() - (canvasHeight - 10.dp.toPx()) * fraction
        }
        Offset(x, y)
    }

    // points[0] requires at least one sample. drawLiveSpeedWave returns before calling this when
    // it has fewer than two.
    line.moveTo(points[0].x, points[0].y)
    // The fill begins on the bottom edge under the first point, so closing the path encloses only
    // the area under the curve.
    fill.moveTo(points[0].x, canvasHeight)
    fill.lineTo(points[0].x, points[0].y)

    // Smooth cubic bezier curves
    for (i in 0 until points.size - 1) {
        val p0 = points[i]
        val p1 = points[i + 1]
        // Both control points sit at the horizontal midpoint, at the two endpoints' heights, which
        // gives each sample a flat tangent. The curve stays within the two points' heights. For
        // example, (0,50) and (100,20) give controls at (50,50) and (50,20).
        val cpX = (p0.x + p1.x) / 2f
        line.cubicTo(cpX, p0.y, cpX, p1.y, p1.x, p1.y)
        fill.cubicTo(cpX, p0.y, cpX, p1.y, p1.x, p1.y)
    }
    // The fill drops back to the bottom edge under the last point before close() joins it to the
    // start.
    fill.lineTo(points.last().x, canvasHeight)
    fill.close()

    return Pair(line, fill)
}


// Toggle between the bar and curve styles of the traffic history chart.
@Composable
private fun ChartStyleSelector(
    labelColor: Color,
    chartStyleState: MutableState<ChartStyle>,
    isRu: Boolean,
    surfaceColor: Color,
    tertiaryColor: Color
) {
    // The delegate writes through to the MutableState owned by the history chart, so a click here
    // redraws the chart's canvas.
    var chartStyle by chartStyleState
    Row(modifier = Modifier.padding(2.dp)) {
        // The selected option is filled with labelColor, and its text switches to surfaceColor and
        // bold so it stays readable on that fill.
        val barSelected = chartStyle == ChartStyle.BARS
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(if (barSelected) labelColor else Color.Transparent)
                .clickable { chartStyle = ChartStyle.BARS }
                .padding(horizontal = 8.dp, vertical = 4.dp)
        ) {
            Text(
                if (isRu) "\u0421\u0442\u043e\u043b\u0431\u0446\u044b" else "Bars",
                color = if (barSelected) surfaceColor else tertiaryColor,
                fontSize = 10.sp,
                fontWeight = if (barSelected) FontWeight.Bold else FontWeight.Medium
            )
        }
        val splineSelected = chartStyle == ChartStyle.SPLINE
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(if (splineSelected) labelColor else Color.Transparent)
                .clickable { chartStyle = ChartStyle.SPLINE }
                .padding(horizontal = 8.dp, vertical = 4.dp)
        ) {
            Text(
                if (isRu) "\u041a\u0440\u0438\u0432\u0430\u044f" else "Curve",
                color = if (splineSelected) surfaceColor else tertiaryColor,
                fontSize = 10.sp,
                fontWeight = if (splineSelected) FontWeight.Bold else FontWeight.Medium
            )
        }
    }
}

// Draws the traffic history chart body (grid, bars or area line, markers) in a DrawScope.
private fun DrawScope.drawTrafficHistoryBody(
    history: List<DailyTrafficBucket>,
    separatorColor: Color,
    maxBytes: Long,
    labelColor: Color,
    accentColor: Color,
    chartStyleState: MutableState<ChartStyle>,
    selectedIndexState: MutableState<Int?>,
    peakBucket: DailyTrafficBucket?,
) {
    // n is at least 1 here because the composable returns early on an empty history.
    val w = size.width
    val h = size.height
    val n = history.size

    // Dashed Y-axis gridlines (100%, 50%)
    val gridColor = separatorColor.copy(alpha = 0.15f)
    // The top line sits 4dp below the top edge and the middle line at half the height. Only these
    // two lines are drawn.
    val y100 = 4.dp.toPx()
    val y50 = h / 2f
    val y0 = h - 2.dp.toPx()
    val pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), 0f)

    // 100% line (top)
    drawLine(
        color = gridColor,
        start = Offset(0f, y100),
        end = Offset(w, y100),
        strokeWidth = 1f,
        pathEffect = pathEffect
    )
    // 50% line
    drawLine(
        color = gridColor,
        start = Offset(0f, y50),
        end = Offset(w, y50),
        strokeWidth = 1f,
        pathEffect = pathEffect
    )

    if (chartStyleState.value == ChartStyle.BARS) {
        // Each day owns an equal slot of the width, with bars centred in their slots.
        val stepX = w / n
        val maxBarWidth = 26.dp.toPx()
        // A bar is 56% of its slot, but at least 2.5 px and at most 26dp. For example, 30 days on
        // 300 px give slots of 10 and bars of 5.6 px. 7 days on 1050 px at density 3 give 84 px,
        // which is capped to 78.
        val autoBarWidth = maxOf(2.5f, stepX * 0.56f)
        val barW = minOf(maxBarWidth, autoBarWidth)

        for (i in history.indices) {
            val b = history[i]
            val isSelectedBar = selectedIndexState.value == i
            val isToday = (i == n - 1)

            // maxBytes is at least 1 MiB from the caller. The clamp only matters for a bucket
            // larger than the remembered maximum.
            val ratio = if (maxBytes > 0L) (b.bytes.toFloat() / maxBytes).coerceIn(0f, 1f) else 0f
            // Every day gets at least a 4dp stub, even with zero bytes. The tallest bar stops 6dp
            // below the top, just under the top grid line at 4dp.
            val barH = maxOf(4.dp.toPx(), (h - 6.dp.toPx()) * ratio)
            val x = (i + 0.5f) * stepX - barW / 2f
            
            val y = h - barH
            // The first matching case sets the fill, in this order: selected, then the last day,
            // then any traffic, then a grey placeholder for empty days.
            val brush = when {
                isSelectedBar -> Brush.verticalGradient(
                    colors = listOf(labelColor, accentColor)
                )
                isToday -> Brush.verticalGradient(
                    colors = listOf(accentColor, accentColor.copy(alpha = 0.65f))
                )
                b.bytes > 0L -> Brush.verticalGradient(
                    colors = listOf(
                        accentColor.copy(alpha = 0.45f),
                        accentColor.copy(alpha = 0.2f)
                    )
                )
                else -> Brush.verticalGradient(
                    colors = listOf(
                        separatorColor.copy(alpha = 0.2f),
                        separatorColor.copy(alpha = 0.1f)
                    )
                )
            }

            // The selected day gets a faint full-height column from 2dp down to the bottom. It is
            // drawn before the bar so the bar paints over it.
            if (isSelectedBar) {
                val shadowPath = Path()
                val shadowRadius = minOf(4.dp.toPx(), barW / 2f)
                shadowPath.addRoundRect(
                    RoundRect(
                        left = x,
                        top = 2.dp.toPx(),
                        right = x + barW,
                        bottom = h,
                        topLeftCornerRadius = CornerRadius(shadowRadius),
                        topRightCornerRadius = CornerRadius(shadowRadius)
                    )
                )
                drawPath(shadowPath, accentColor.copy(alpha = 0.08f))
            }

            val mainPath = Path()
            // The corner radius is limited by half the width and half the height, so a 4dp stub
            // gets corners no larger than 2dp. Only the top corners are rounded.
            val mainRadius = minOf(4.dp.toPx(), barW / 2f, barH / 2f)
            mainPath.addRoundRect(
                RoundRect(
                    left = x,
                    top = y,
                    right = x + barW,
                    bottom = h,
                    topLeftCornerRadius = CornerRadius(mainRadius),
                    topRightCornerRadius = CornerRadius(mainRadius)
                )
            )
            drawPath(mainPath, brush)

            // The marker dot floats 6dp above the bar's top, but never higher than 6dp from the
            // canvas top, so it stays visible above a full-height bar.
            if (isSelectedBar) {
                drawCircle(
                    color = labelColor,
                    radius = 3.dp.toPx(),
                    center = Offset(
                        x = (i + 0.5f) * stepX,
                        y = maxOf(6.dp.toPx(), y - 6.dp.toPx())
                    )
                )
            }
        }
    } else {
        // Area line chart
        val points = mutableListOf<Offset>()
        // Points spread from x = 0 to x = w. A single day would sit at the centre, but the size
        // check below draws no curve for one point.
        val stepX = if (n > 1) w / (n - 1) else w
        for (i in history.indices) {
            val b = history[i]
            // This divides without a zero guard and relies on the positive maxBytes passed in.
            val ratio = (b.bytes.toFloat() / maxBytes).coerceIn(0f, 1f)
            val px = if (n > 1) i * stepX else w / 2f
            // Zero maps to 6dp above the bottom and the maximum to 10dp below the top, leaving
            // room for markers. For example, h = 330 px at density 3 gives 312 px for zero and 30
            // px for the maximum.
            val py = h - 6.dp.toPx() - (h - 16.dp.toPx()) * ratio
            points.add(Offset(px, py))
        }

        if (points.size >= 2) {
            val linePath = Path()
            val areaPath = Path()

            // Build smooth Bezier curves
            linePath.moveTo(points[0].x, points[0].y)
            areaPath.moveTo(points[0].x, h)
            areaPath.lineTo(points[0].x, points[0].y)

            for (i in 0 until points.size - 1) {
                val p1 = points[i]
                val p2 = points[i + 1]

                // The control points use the same midpoint scheme as buildWavePaths, so the curve
                // levels off at each day and never overshoots between neighbours.
                val cp1x = p1.x + (p2.x - p1.x) / 2f
                val cp1y = p1.y
                val cp2x = p1.x + (p2.x - p1.x) / 2f
                val cp2y = p2.y

                linePath.cubicTo(cp1x, cp1y, cp2x, cp2y, p2.x, p2.y)
                areaPath.cubicTo(cp1x, cp1y, cp2x, cp2y, p2.x, p2.y)
            }

            // The area path is closed down to the bottom edge so the gradient fills only below the
            // line.
            areaPath.lineTo(points.last().x, h)
            areaPath.close()

            // Fill gradient under line with a vertical gradient: 35% -> 2% -> Transparent
            drawPath(
                areaPath,
                brush = Brush.verticalGradient(
                    colors = listOf(
                        accentColor.copy(alpha = 0.35f),
                        accentColor.copy(alpha = 0.02f),
                        Color.Transparent
                    ),
                    startY = 0f,
                    endY = h
                )
            )

            // Main line with a horizontal gradient color
            val chartLineBrush = Brush.horizontalGradient(
                colors = listOf(
                    accentColor.copy(alpha = 0.7f),
                    accentColor,
                    labelColor
                )
            )
            // The stroke width is given in dp and converted to pixels. The horizontal brush shifts
            // from a faded accent on the left to labelColor on the right.
            drawPath(
                linePath,
                brush = chartLineBrush,
                style = Stroke(width = 2.5f.dp.toPx(), cap = StrokeCap.Round)
            )

            // Circle markers for the selected, peak and latest points
            for (i in points.indices) {
                val p = points[i]
                val isSelectedPoint = selectedIndexState.value == i

                // The peak is found by == against peakBucket. A zero peak is skipped, so a period
                // with no traffic shows no peak marker.
                val isPeak = peakBucket != null && history[i] == peakBucket && peakBucket.bytes > 0L
                val isToday = (i == n - 1)

                // Only the selected point, the peak and the last day get markers. One point can
                // match several of these, and selection decides its look.
                if (isSelectedPoint || isPeak || isToday) {
                    // A selected point is drawn larger, with a 5dp radius instead of 3.5dp, and in
                    // labelColor instead of the accent.
                    val markerColor = if (isSelectedPoint) labelColor else accentColor
                    val markerRadius = if (isSelectedPoint) 5.dp.toPx() else 3.5f.dp.toPx()
                    // Filled circle marker
                    drawCircle(
                        color = markerColor,
                        radius = markerRadius,
                        center = p
                    )
                    // Core inner dot
                    drawCircle(
                        color = Color.White,
                        radius = if (isSelectedPoint) 2.dp.toPx() else 1.5f.dp.toPx(),
                        center = p
                    )
                }
            }

            // Draw selected day dashed vertical line
            selectedIndexState.value?.let { idx ->
                if (points.getOrNull(idx) != null) {
                    // getOrNull above skips a selected index left over from a longer history, so
                    // the dashed guide appears only for a day that still exists.
                    val p = points[idx]
                    drawLine(
                        color = labelColor.copy(alpha = 0.6f),
                        start = Offset(p.x, 0f),
                        end = Offset(p.x, h),
                        strokeWidth = 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx()), 0f)
                    )
                }
            }
        }
    }
}

// Period metrics row of the traffic history chart: total, daily average and peak day,
// separated by thin vertical dividers.
@Composable
private fun PeriodMetricsRow(
    isRu: Boolean,
    periodTotal: Long,
    avgBytes: Long,
    peakBucket: DailyTrafficBucket?,
    tertiaryColor: Color,
    labelColor: Color,
    separatorColor: Color,
    accentColor: Color
) {
    // SpaceBetween spreads the three metrics across the row, with the 1dp by 24dp dividers between
    // them.
    Row(
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MetricColumn(
            label = if (isRu) "За период" else "Period Total",
            value = formatByteSize(periodTotal),
            labelColor = tertiaryColor,
            valueColor = labelColor,
        )
        Box(
            modifier = Modifier
                .width(1.dp)
                .height(24.dp)
                .background(separatorColor.copy(alpha = 0.4f)),
        )
        MetricColumn(
            label = if (isRu) "Среднее/день" else "Daily Avg",
            value = formatByteSize(avgBytes),
            labelColor = tertiaryColor,
            valueColor = labelColor,
        )
        Box(
            modifier = Modifier
                .width(1.dp)
                .height(24.dp)
                .background(separatorColor.copy(alpha = 0.4f)),
        )
        // The peak value shows in accent colour. A null peak prints "0 B".
        MetricColumn(
            label = if (isRu) "Пиковый день" else "Peak Day",
            value = formatByteSize(peakBucket?.bytes ?: 0L),
            labelColor = tertiaryColor,
            valueColor = accentColor,
        )
    }
}

// ─── Internal helpers ───────────────────────────────────────────────────────

// Value selectors for the live speed chart series.
private fun SpeedDataPoint.downBps(): Long = downBps
private fun SpeedDataPoint.upBps(): Long = upBps

/**
 * Draws a dashed centre line, then the download wave with its fill, then the upload wave, then a
 * pulsing dot at the right edge. The dot's height uses the same 4dp bottom and 6dp top mapping as
 * buildWavePaths, so it lines up with the waves.
 */
private fun DrawScope.drawLiveSpeedWave(
    points: List<SpeedDataPoint>, dlColor: Color,
    gridColor: Color, freshDl: Long, maxBps: Long,
    pulseRadius: State<Float>
) {
    val w = size.width
    val h = size.height
    val gridCol = gridColor.copy(alpha = 0.12f)

    // Single dashed horizontal center line
    drawLine(
        gridCol, Offset(0f, h / 2f), Offset(w, h / 2f), 1f,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f))
    )

    // Need at least 2 points
    val n = points.size
    if (n < 2) return
    // The slot width spaces the samples so the last one lands at x = w.
    val slotW = w / (n - 1)

    // ── Download wave ──
    val (dlWave, dlFill) = buildWavePaths(points, h, maxBps, slotW, this) { it.downBps() }
    drawPath(
        dlFill, brush = Brush.verticalGradient(
            listOf(dlColor.copy(alpha = 0.25f), dlColor.copy(alpha = 0.02f), Color.Transparent),
            startY = 0f, endY = h
        )
    )
    drawPath(dlWave, dlColor, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))

    // ── Upload wave ──
    val (ulWave, ulFill) = buildWavePaths(points, h, maxBps, slotW, this) { it.upBps() }
    drawPath(
        ulFill, brush = Brush.verticalGradient(
            listOf(ChartColors.Violet.copy(alpha = 0.18f), Color.Transparent),
            startY = 0f, endY = h
        )
    )
    drawPath(ulWave, ChartColors.Violet, style = Stroke(width = 1.6f.dp.toPx(), cap = StrokeCap.Round))

    // ── Pulsing endpoint dot ──
    val dlFrac = (freshDl.toFloat() / maxBps).coerceIn(0f, 1f)
    // This repeats buildWavePaths' vertical mapping for freshDl, which may differ from the last
    // sample.
    val dlEndY = h - 4.dp.toPx() - (h - 10.dp.toPx()) * dlFrac
    // The dot sits 1dp left of the right edge, while the last wave sample sits at x = w.
    val tipX = w - 1.dp.toPx()
    // The animated radius is read as a dp value and converted to pixels.
    drawCircle(dlColor.copy(alpha = 0.35f), pulseRadius.value.dp.toPx(), Offset(tipX, dlEndY))
    drawCircle(dlColor, 3.dp.toPx(), Offset(tipX, dlEndY))
}

// ───────────────────────── Speedometer Gauge ─────────────────────────

private fun DrawScope.drawSpeedometerGauge(
    labelColor: Color,
    accentColor: Color,
    animatedFraction: State<Float>,
) {
    val strokeW = 14.dp.toPx()
    // This is the radius of the circle on which the end dot is placed: half the smaller side minus
    // half the stroke width.
    val radius = (size.minDimension - strokeW) / 2f
    val center = Offset(size.width / 2f, size.height / 2f)

    // Gauge arc spans 240° from 150° to 390°
    val startAngle = 150f
    // Angles run clockwise from three o'clock. The arc starts at lower left (150°) and ends at
    // lower right (390°, the same as 30°).
    val sweepTotal = 240f

    // Background track
    drawArc(
        color = Color.White.copy(alpha = 0.08f),
        startAngle = startAngle,
        sweepAngle = sweepTotal,
        useCenter = false,
        style = Stroke(width = strokeW, cap = StrokeCap.Round)
    )

    // Active fill arc with gradient
    val fraction = animatedFraction.value
    // At a fraction of 1% or less, only the background track is drawn, without a fill or end dot.
    if (fraction > 0.01f) {
        // For example, a fraction of 0.5 gives 120°, so the fill ends at 270°, straight up.
        val sweepActive = sweepTotal * fraction
        drawArc(
            brush = Brush.sweepGradient(
                listOf(labelColor, accentColor),
                center = center
            ),
            startAngle = startAngle,
            sweepAngle = sweepActive,
            useCenter = false,
            style = Stroke(width = strokeW, cap = StrokeCap.Round)
        )

        // End dot indicator
        val endAngleRad = (startAngle + sweepActive) * (PI / 180.0)
        // Degrees are converted to radians, and y grows downward, so at 270° cos is 0 and sin is
        // -1, which puts the dot directly above the centre.
        val endX = center.x + (radius * cos(endAngleRad)).toFloat()
        val endY = center.y + (radius * sin(endAngleRad)).toFloat()
        drawCircle(Color.White, 4.dp.toPx(), Offset(endX, endY))
    }
}

/**
 * This supplies only the text and its padding. The enclosing Surface gives the pill its shape,
 * tint and border.
 */
@Composable
private fun speedometerGaugePill(displayPillLabel: String, displayPillColor: Color) {
    Text(
        text = displayPillLabel,
        modifier = Modifier
            .padding(horizontal = 14.dp, vertical = 6.dp),
        color = displayPillColor,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

// One labelled value of the period metrics row: small caps label over the value.
@Composable
private fun MetricColumn(
    label: String,
    value: String,
    labelColor: Color,
    valueColor: Color,
) {
    // The label is uppercased and drawn at 8sp over the 12sp value.
    Column(modifier = Modifier.padding(horizontal = 6.dp)) {
        Text(label.uppercase(), color = labelColor, fontSize = 8.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
        Text(value, color = valueColor, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * TB is the largest unit, so larger sizes stay in TB with values of 1024 or more.
 */
private val byteUnits = listOf("B", "KB", "MB", "GB", "TB")

/**
 * Bytes in binary units with one decimal from KB up: 1536 gives "1.5 KB", 512 gives "512 B".
 */
fun formatByteSize(bytes: Long): String {
    // Values under 1024 print as whole bytes, and negatives are clamped to "0 B".
    if (bytes < 1024) return "${bytes.coerceAtLeast(0)} B"
    var value = bytes.toDouble()
    var unit = 0
    // The loop divides by 1024 until the value is under 1024 or the units run out. For example,
    // 5000000 becomes 4882.8 and then 4.77, which is in MB.
    while (value >= 1024 && unit < byteUnits.lastIndex) {
        value /= 1024
        unit++
    }
    // Rounding to one decimal happens after the unit is chosen, so 1048575 bytes (1023.999 KB)
    // prints "1024.0 KB". Because the result is a Double, 1024 prints as "1.0 KB".
    return "${(value * 10).roundToInt() / 10.0} ${byteUnits[unit]}"
}

/** A rate in bytes per second, in the units of [formatByteSize]: "1.5 MB/s". */
fun formatSpeedBps(bps: Long): String = "${formatByteSize(bps)}/s"

/**
 * Both lists are indexed by month minus one.
 */
private val monthsRu = listOf("янв", "фев", "мар", "апр", "мая", "июн", "июл", "авг", "сен", "окт", "ноя", "дек")
private val monthsEn = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

/**
 * A bucket day ("2025-03-07") as "7 мар" or "Mar 7"; a day in another form is returned as is.
 */
fun formatDayMonth(day: String, isRu: Boolean): String {
    // The string is split on '-'. The second part is the month and the third is the day of month.
    // A non-numeric or out-of-range month, or a non-numeric day, returns the input unchanged. The
    // day is not range-checked, and toIntOrNull drops a leading zero, so "07" prints as 7.
    val parts = day.split("-")
    val month = parts.getOrNull(1)?.toIntOrNull()?.takeIf { it in 1..12 } ?: return day
    val dom = parts.getOrNull(2)?.toIntOrNull() ?: return day
    // Russian puts the day first and English puts the month first.
    return if (isRu) "$dom ${monthsRu[month - 1]}" else "${monthsEn[month - 1]} $dom"
}
