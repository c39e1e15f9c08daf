package world.invibe.ximera.shared.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import world.invibe.ximera.shared.viewmodel.DailyTrafficBucket

// Draws the traffic history chart body (grid, bars or area line, markers) in a DrawScope.
private fun DrawScope.drawTrafficHistoryBody(
    history: List<DailyTrafficBucket>,
    separatorColor: Color,
    maxBytes: Long,
    labelColor: Color,
    accentColor: Color,
    chartStyleDelegate: MutableState<ChartStyle>,
    selectedIndexDelegate: MutableState<Int?>,
    peakBucket: DailyTrafficBucket?,
) {
    val w = size.width
    val h = size.height
    val n = history.size

    // Dashed Y-axis gridlines (100%, 50%)
    val gridColor = separatorColor.copy(alpha = 0.15f)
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

    if (chartStyleDelegate.value == ChartStyle.BARS) {
        // With an empty history this is infinite, but the loop below never runs.
        val stepX = w / n
        val maxBarWidth = 26.dp.toPx()
        // Bars take 56% of their slot, at least 2.5px and at most 26dp: w = 300 with n = 30 gives
        // stepX = 10 and a bar 5.6 wide.
        val autoBarWidth = maxOf(2.5f, stepX * 0.56f)
        val barW = minOf(maxBarWidth, autoBarWidth)

        for (i in history.indices) {
            val b = history[i]
            val isSelectedBar = selectedIndexDelegate.value == i
            val isToday = (i == n - 1)

            // The ratio is clamped so days above maxBytes stop at full height, and a zero maxBytes
            // draws every bar as a stub.
            val ratio = if (maxBytes > 0L) (b.bytes.toFloat() / maxBytes).coerceIn(0f, 1f) else 0f
            // Zero-byte days still get a 4dp stub; a full ratio reaches h - 6dp.
            val barH = maxOf(4.dp.toPx(), (h - 6.dp.toPx()) * ratio)
            val x = (i + 0.5f) * stepX - barW / 2f
            
            val y = h - barH
            // Priority is selected, then today (the last bucket), then non-zero, then empty.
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

            // The full-height highlight is drawn before the bar so it stays behind it.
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
            // Stub bars can be only 4dp tall, so the radius is also capped at half the bar height.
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
        // Points span the full width edge to edge; a lone point is centred.
        val stepX = if (n > 1) w / (n - 1) else w
        for (i in history.indices) {
            val b = history[i]
            val ratio = (b.bytes.toFloat() / maxBytes).coerceIn(0f, 1f)
            val px = if (n > 1) i * stepX else w / 2f
            // Line y runs from h - 6dp at zero down to 10dp from the top at the maximum: at
            // density 1 with h = 100, ratio 0.5 gives 94 - 42 = 52.
            val py = h - 6.dp.toPx() - (h - 16.dp.toPx()) * ratio
            points.add(Offset(px, py))
        }

        // With a single point no line, fill, markers or selection guide are drawn.
        if (points.size >= 2) {
            val linePath = Path()
            val areaPath = Path()

            // Build smooth Bezier curves
            linePath.moveTo(points[0].x, points[0].y)
            // The area path starts on the bottom edge and rises to the first point, so closing it
            // fills everything under the curve down to the baseline.
            areaPath.moveTo(points[0].x, h)
            areaPath.lineTo(points[0].x, points[0].y)

            for (i in 0 until points.size - 1) {
                val p1 = points[i]
                val p2 = points[i + 1]

                // Both control points sit at the horizontal midpoint, holding each end's y, so the
                // curve leaves and enters every point flat and never rises or dips past its two
                // neighbours.
                val cp1x = p1.x + (p2.x - p1.x) / 2f
                val cp1y = p1.y
                val cp2x = p1.x + (p2.x - p1.x) / 2f
                val cp2y = p2.y

                linePath.cubicTo(cp1x, cp1y, cp2x, cp2y, p2.x, p2.y)
                areaPath.cubicTo(cp1x, cp1y, cp2x, cp2y, p2.x, p2.y)
            }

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
            drawPath(
                linePath,
                brush = chartLineBrush,
                style = Stroke(width = 2.5f.dp.toPx(), cap = StrokeCap.Round)
            )

            // Circle markers for the selected, peak and latest points
            for (i in points.indices) {
                val p = points[i]
                val isSelectedPoint = selectedIndexDelegate.value == i

                // The peak marker is skipped when the peak day has zero bytes.
                val isPeak = peakBucket != null && history[i] == peakBucket && peakBucket.bytes > 0L
                val isToday = (i == n - 1)

                if (isSelectedPoint || isPeak || isToday) {
                    // The selected state wins over peak and today for colour and size.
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
            selectedIndexDelegate.value?.let { idx ->
                if (points.getOrNull(idx) != null) {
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
