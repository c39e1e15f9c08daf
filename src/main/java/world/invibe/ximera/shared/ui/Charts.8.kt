package world.invibe.ximera.shared.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import world.invibe.ximera.shared.viewmodel.SpeedDataPoint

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
    // With fewer than two points only the center line is drawn, with no waves and no dot. This
    // also keeps n - 1 from being zero.
    if (n < 2) return
    // There are n - 1 gaps, so the first point lands at x = 0 and the last at x = w.
    val slotW = w / (n - 1)

    // ── Download wave ──
    val (dlWave, dlFill) = buildWavePaths(points, h, maxBps, slotW, this) { it.downloadBps }
    drawPath(
        dlFill, brush = Brush.verticalGradient(
            listOf(dlColor.copy(alpha = 0.25f), dlColor.copy(alpha = 0.02f), Color.Transparent),
            startY = 0f, endY = h
        )
    )
    drawPath(dlWave, dlColor, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))

    // ── Upload wave ──
    val (ulWave, ulFill) = buildWavePaths(points, h, maxBps, slotW, this) { it.uploadBps }
    drawPath(
        ulFill, brush = Brush.verticalGradient(
            listOf(ChartColors.Violet.copy(alpha = 0.18f), Color.Transparent),
            startY = 0f, endY = h
        )
    )
    drawPath(ulWave, ChartColors.Violet, style = Stroke(width = 1.6f.dp.toPx(), cap = StrokeCap.Round))

    // ── Pulsing endpoint dot ──
    val dlFrac = (freshDl.toFloat() / maxBps).coerceIn(0f, 1f)
    // Maps the fraction so the dot's y runs from h - 4dp at zero to 6dp at full scale. With h =
    // 100px at density 1 and dlFrac 0.5, y = 100 - 4 - 90 × 0.5 = 51.
    val dlEndY = h - 4.dp.toPx() - (h - 10.dp.toPx()) * dlFrac
    val tipX = w - 1.dp.toPx()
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
    val radius = (size.minDimension - strokeW) / 2f
    val center = Offset(size.width / 2f, size.height / 2f)

    // Gauge arc spans 240° from 150° to 390°
    val startAngle = 150f
    // Angles run clockwise from 3 o'clock. The arc starts lower-left and ends at 30°, lower-right,
    // leaving the gap at the bottom.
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
    // Below 1% the arc and dot are skipped, since round caps would still draw a blob at zero
    // sweep.
    if (fraction > 0.01f) {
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
        val endX = center.x + (radius * cos(endAngleRad)).toFloat()
        val endY = center.y + (radius * sin(endAngleRad)).toFloat()
        drawCircle(Color.White, 4.dp.toPx(), Offset(endX, endY))
    }
}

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
