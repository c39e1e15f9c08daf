package world.invibe.ximera.shared.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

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
        // Scale steps are exclusive: exactly 100 Mbps stays on maxGaugeMbps, and 100.1 switches to
        // 200. Anything above 1000 pins the needle at full.
        when {
            currentMbps > 500.0 -> 1000.0
            currentMbps > 200.0 -> 500.0
            currentMbps > 100.0 -> 200.0
            else -> maxGaugeMbps
        }
    }

    // Fraction of the current scale, clamped to 0..1. For example, 150 Mbps on the 200 scale gives
    // 0.75, and a negative speed gives 0.
    val targetFraction = (currentMbps / effectiveMax).coerceIn(0.0, 1.0).toFloat()
    
    // Анимированная доля заполнения шкалы
    val animatedFraction by animateFloatAsState(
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
    
    // Checked from the top, so each threshold is an inclusive lower bound. Zero or negative speed
    // shows the idle prompt.
    val qualityLabel = when {
        currentMbps >= 50.0 -> if (isRu) "Превосходно (4K Ultra HD)" else "Excellent (4K Ultra HD)"
        currentMbps >= 25.0 -> if (isRu) "Отлично (Full HD / Игры)" else "Great (Full HD / Gaming)"
        currentMbps >= 10.0 -> if (isRu) "Хорошо (Стриминг)" else "Good (HD Streaming)"
        currentMbps > 0.0 -> if (isRu) "Нормально (Серфинг)" else "Fair (Web Browsing)"
        else -> if (isRu) "Готов к проверке" else "Ready to test"
    }
    
    // Speeds of 25 Mbps and up use labelColor, and everything lower uses secondaryColor.
    val qualityColor = when {
        currentMbps >= 50.0 -> labelColor
        currentMbps >= 25.0 -> labelColor
        currentMbps >= 10.0 -> secondaryColor
        else -> secondaryColor
    }
    
    val displayPillLabel = statusLabel ?: qualityLabel
    // An explicit statusColor always wins. A statusLabel given without a colour falls back to
    // accentColor, and only with no label does the quality colour apply.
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
            // Placed before the text column so the Box draws the number over the arc.
            Canvas(modifier = Modifier.fillMaxSize()) {
                speedometerGaugeCanvas(
                    labelColor = labelColor,
                    accentColor = accentColor,
                    animatedFraction = animatedFraction,
                    drawScope = this
                )
            }

            // Значение Мбпс и единица измерения крупными цифрами
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Округляем до 1 знака после запятой
                val roundedMbps = (animatedDisplayedMbps * 10.0).roundToInt() / 10.0
                // Shows the animated value, so the digits settle in 250 ms, ahead of the 350 ms
                // arc. For example, 37.46 becomes 374.6, rounds to 375, and displays as 37.5.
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
        // Fill and border share the pill colour at 12% and 35% alpha.
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = displayPillColor.copy(alpha = 0.12f),
            border = androidx.compose.foundation.BorderStroke(1.dp, displayPillColor.copy(alpha = 0.35f))
        ) {
            speedometerGaugePill(pillLabel = displayPillLabel, pillColor = displayPillColor)
        }
    }
}
