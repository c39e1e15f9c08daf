package world.invibe.ximera.shared.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.dp
import world.invibe.ximera.shared.viewmodel.SpeedDataPoint

// ── chart style ───────────────────────────────────────────────────────────────
@JvmName("getChartStyle")
private fun MutableState<ChartStyle>.get(): ChartStyle = value
private fun MutableState<ChartStyle>.set(v: ChartStyle) { value = v }

// ── selected index ────────────────────────────────────────────────────────────
@JvmName("getSelectedIndex")
private fun MutableState<Int?>.get(): Int? = value
private fun MutableState<Int?>.set(v: Int?) { value = v }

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

    // Values above maxBps are clamped to the top. Example: 4 dp bottom margin and 6 dp top margin,
    // so fraction 0 sits at canvasHeight - 4 dp and fraction 1 at 6 dp.
    val points = speedHistory.mapIndexed { i, dp ->
        val fraction = (extractor(dp).toFloat() / maxBps).coerceIn(0f, 1f)
        val x = i * slotWidth
        val y = with(drawScope) {
            canvasHeight - 4.dp.toPx() - (canvasHeight - 10.dp.toPx()) * fraction
        }
        Offset(x, y)
    }

    // The history must hold at least one point; an empty list throws here.
    line.moveTo(points[0].x, points[0].y)
    // The fill starts on the bottom edge so closing it shades the area under the line.
    fill.moveTo(points[0].x, canvasHeight)
    fill.lineTo(points[0].x, points[0].y)

    // Smooth cubic bezier curves
    for (i in 0 until points.size - 1) {
        val p0 = points[i]
        val p1 = points[i + 1]
        // Both control points share the midpoint x and take their endpoint's y, so each segment
        // stays between its two samples' heights and never overshoots.
        val cpX = (p0.x + p1.x) / 2f
        line.cubicTo(cpX, p0.y, cpX, p1.y, p1.x, p1.y)
        fill.cubicTo(cpX, p0.y, cpX, p1.y, p1.x, p1.y)
    }
    // Drop to the bottom edge before closing.
    fill.lineTo(points.last().x, canvasHeight)
    fill.close()

    return Pair(line, fill)
}

// accessor helpers for State<Float> delegation
private fun State<Float>.pulseRadius_(): Float = value
private fun State<Float>.animatedFraction_(): Float = value
private fun State<Float>.animatedDisplayedMbps_(): Float = value

@Composable
private fun interactiveTrafficHistoryChartRestart(
    history: List<SpeedDataPoint>,
    accentColor: Long,
    surfaceColor: Long,
    labelColor: Long,
    secondaryColor: Long,
    tertiaryColor: Long,
    separatorColor: Long,
    isRu: Boolean,
    modifier: Modifier,
) = InteractiveTrafficHistoryChart_WK_Z598(
    history = history, accentColor = accentColor, surfaceColor = surfaceColor,
    labelColor = labelColor, secondaryColor = secondaryColor, tertiaryColor = tertiaryColor,
    separatorColor = separatorColor, isRu = isRu, modifier = modifier,
)
