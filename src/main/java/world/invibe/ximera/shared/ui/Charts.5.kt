package world.invibe.ximera.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Toggle between the bar and curve styles of the traffic history chart.
@Composable
private fun ChartStyleSelector(
    labelColor: Color,
    chartStyleState: MutableState<ChartStyle>,
    isRu: Boolean,
    surfaceColor: Color,
    tertiaryColor: Color
) {
    // Delegating to the caller's state means a tap writes straight back to the owner, and every
    // reader of that state recomposes with the new style.
    var chartStyle by chartStyleState
    Row(modifier = Modifier.padding(2.dp)) {
        val barSelected = chartStyle == ChartStyle.BARS
        // Clip comes before background and clickable so the fill and the touch ripple both stay
        // inside the rounded corners. Padding comes last, so the whole padded area accepts taps.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(if (barSelected) labelColor else Color.Transparent)
                .clickable { chartStyle = ChartStyle.BARS }
                .padding(horizontal = 8.dp, vertical = 4.dp)
        ) {
            // The selected option inverts the colours: labelColor fill with surfaceColor text.
            Text(
                if (isRu) "\u0421\u0442\u043e\u043b\u0431\u0446\u044b" else "Bars",
                color = if (barSelected) surfaceColor else tertiaryColor,
                fontSize = 10.sp,
                fontWeight = if (barSelected) FontWeight.Bold else FontWeight.Medium
            )
        }
        // The same pattern as the bars option, so the two options always look alike.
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
