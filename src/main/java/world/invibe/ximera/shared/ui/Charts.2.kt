package world.invibe.ximera.shared.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import world.invibe.ximera.shared.viewmodel.SpeedDataPoint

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
        // Scale to the largest value in either direction, counting the live values too, so the
        // live dot never lands above the ceiling. The 102_400 floor keeps a near-idle link from
        // filling the chart and keeps maxBps above zero for the division in yOf. For example, a
        // history max of 50_000 with live values of 30_000 gives 102_400, and a 50_000 sample then
        // plots at about 49% height.
        val histMax = speedHistory.maxOfOrNull { maxOf(it.downBps, it.upBps) } ?: 0L
        val current = maxOf(downloadBps, uploadBps)
        val m = if (current > histMax) current else histMax
        if (m < 102_400) 102_400L else m
    }

    // Pulsing dot animation
    val infiniteTransition = rememberInfiniteTransition()
    // Runs 3 → 6.5 over 1200 ms, then reverses, repeating for as long as the chart is composed.
    val pulseRadius by infiniteTransition.animateFloat(
        initialValue = 3f,
        targetValue = 6.5f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        )
    )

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
                        .background(ChartColors.violet, CircleShape)
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    "↑ ${formatSpeedBps(uploadBps)}",
                    color = ChartColors.violet,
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
            // Paddings are in pixels, not dp, because DrawScope sizes are in pixels.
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
            drawLine(
                color = separatorColor.copy(alpha = 0.4f),
                start = Offset(0f, padT),
                end = Offset(w, padT),
                strokeWidth = 1f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 6f))
            )

            // xOf divides by n - 1, so at least two samples are needed. With zero or one sample
            // only the grid lines are drawn.
            if (speedHistory.size >= 2) {
                val n = speedHistory.size
                // Spreads the samples evenly across the full width, with the first at 0 and the
                // last at w. For example, w = 300 and n = 4 give x = 0, 100, 200, 300.
                val xOf = { i: Int -> w * i / (n - 1).toFloat() }
                // Canvas y grows downward, so the fraction is inverted: maxBps maps to padT and 0
                // maps to the floor. coerceIn keeps out-of-range values inside the band.
                val yOf = { v: Long -> padT + chartH * (1f - (v.toFloat() / maxBps).coerceIn(0f, 1f)) }

                // === Download trace ===
                // Area gradient under download line
                val areaPath = androidx.compose.ui.graphics.Path().apply {
                    // Starting and ending on the floor line lets close() form a filled shape under
                    // the trace.
                    moveTo(xOf(0), padT + chartH)
                    speedHistory.forEachIndexed { i, point ->
                        lineTo(xOf(i), yOf(point.downBps))
                    }
                    lineTo(xOf(n - 1), padT + chartH)
                    close()
                }
                // The gradient spans only the chart band, fading from 30% alpha at the ceiling to
                // 2% at the floor.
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
                // The wide translucent stroke goes first so the thin opaque line is painted on top
                // of it.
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
                // The color alpha and the draw alpha multiply, so the glow ends up at about 0.075
                // opacity.
                drawPath(ulLine, ChartColors.violet.copy(alpha = 0.15f),
                    style = Stroke(width = 2.5f, cap = StrokeCap.Round, join = StrokeJoin.Round),
                    alpha = 0.5f)
                drawPath(ulLine, ChartColors.violet,
                    style = Stroke(width = 1.2f, cap = StrokeCap.Round, join = StrokeJoin.Round),
                    alpha = 0.9f)

                // Pulsing dot at download end
                val lastDlX = xOf(n - 1)
                // This dot takes its height from the live downloadBps, while its x is the last
                // sample's slot. The upload dot below uses the last history sample instead.
                val lastDlY = yOf(downloadBps)

                // Rings are drawn from largest to smallest so each smaller one stays visible. With
                // pulseRadius between 3 and 6.5, the outer ring ranges from 6 to 13 px.
                drawCircle(labelColor.copy(alpha = 0.15f), pulseRadius * 2f, Offset(lastDlX, lastDlY))
                drawCircle(labelColor.copy(alpha = 0.4f), pulseRadius * 1.3f, Offset(lastDlX, lastDlY))
                drawCircle(labelColor, 2.6f, Offset(lastDlX, lastDlY))
                drawCircle(Color.White, 1.3f, Offset(lastDlX, lastDlY))

                // Pulsing dot at upload end
                val lastUlX = xOf(n - 1)
                val lastUlY = yOf(speedHistory.last().upBps)

                drawCircle(ChartColors.violet.copy(alpha = 0.15f), pulseRadius * 1.8f, Offset(lastUlX, lastUlY))
                drawCircle(ChartColors.violet.copy(alpha = 0.4f), pulseRadius * 1.2f, Offset(lastUlX, lastUlY))
                drawCircle(ChartColors.violet, 2.2f, Offset(lastUlX, lastUlY))
                drawCircle(Color.White, 1.0f, Offset(lastUlX, lastUlY))
            }
        }
    }
}
