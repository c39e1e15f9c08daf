package world.invibe.ximera.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import world.invibe.ximera.shared.viewmodel.DailyTrafficBucket
import world.invibe.ximera.shared.viewmodel.SpeedDataPoint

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
    Row(
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Callers pass raw byte counts, which formatByteSize turns into text. isRu switches only
        // the labels.
        MetricColumn(
            label = if (isRu) "За период" else "Period Total",
            value = formatByteSize(periodTotal),
            labelColor = tertiaryColor,
            valueColor = labelColor,
        )
        // The separator color's alpha is replaced with 0.4, not scaled. This divider matches the
        // one below, so change both together.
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
        // A null peak bucket, such as a period with no data, shows as zero bytes instead of hiding
        // the column. Only this value uses the accent color, so the peak stands out from the other
        // two.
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
