package app.chan.client.chart.indicator

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chan.client.chart.indicator.fibonacci.FibonacciElementType
import chan.client.chart.indicator.fibonacci.FibonacciLevel
import chan.client.chart.indicator.fibonacci.FibonacciRange
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.mobile.MobileCompatibleText

@Composable
private fun BoxScope.FibonacciElementTypeLink(
    sharedState: ChartSharedState,
    range: FibonacciRange,
    levels: List<FibonacciLevel>,
    elementType: FibonacciElementType,
    onElementTypeChange: (FibonacciElementType) -> Unit
) {
    val density = LocalDensity.current
    val chartSize = sharedState.chartSize
    // With no markets, lastIndex is -1, so the anchor x would be meaningless.
    if (chartSize == Size.Zero || sharedState.markets.isEmpty()) return
    val startX = sharedState.toPixelX(with(density) { 2.dp.toPx() })
    if (startX < 0f || startX >= chartSize.width) return
    val ys = levels
        .map { level -> sharedState.valueToY(range.priceAt(level)) }
        .filter { y -> y >= 0f && y <= chartSize.height }
    // The minOrNull()!! below relies on this check.
    if (ys.isEmpty()) return

    val margin = with(density) { 2.dp.toPx() }
    val gap = with(density) { 6.dp.toPx() }
    val height = with(density) { 26.dp.toPx() }
    val width = with(density) { 48.dp.toPx() }
    // The coerceAtLeast(0f) keeps coerceIn from throwing when the chart is narrower than the
    // label.
    val x = startX.coerceIn(0f, (chartSize.width - width).coerceAtLeast(0f))
    // Sits the label a gap above the topmost visible level (smallest y) and keeps it inside the
    // chart. For example, at density 2 with the top level at 100px, y = 100 - 52 - 12 = 36. The
    // coerceAtLeast keeps the bounds ordered, since coerceIn throws when max < min.
    val y = (ys.minOrNull()!! - height - gap).coerceIn(margin, (chartSize.height - height).coerceAtLeast(margin))
    // A click always switches to the other type.
    val nextType = when (elementType) {
        FibonacciElementType.PEN -> FibonacciElementType.SEGMENT
        FibonacciElementType.SEGMENT -> FibonacciElementType.PEN
    }

    Box(
        modifier = Modifier
            .offset(x = with(density) { x.toDp() }, y = with(density) { y.toDp() })
            .size(width = 48.dp, height = 26.dp)
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.88f), RoundedCornerShape(3.dp))
            .border(
                width = 1.dp,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.48f),
                shape = RoundedCornerShape(3.dp)
            )
            .clickable { onElementTypeChange(nextType) }
            .padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        MobileCompatibleText(
            elementType.label,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.82f),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

// Pixel x of the last market entry, shifted by offsetPx.
private fun ChartSharedState.toPixelX(offsetPx: Float): Float =
    markets.lastIndex * baseLineSizeType.spacing + marginTop.x + baseLineSizeType.startOffset + offsetPx
