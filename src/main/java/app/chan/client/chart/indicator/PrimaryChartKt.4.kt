package app.chan.client.chart.indicator

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import trading.chan.client.chart.coordinate.TradePointCoordinate
import dzx.chan.client.chart.draw.LabelStyle
import dzx.chan.client.chart.enum.DivergenceType
import dzx.chan.client.chart.enum.MarketColorMode
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.MarketData
import dzx.chan.client.ext.format.formatNumber
import app.chan.client.mobile.MobileCompatibleText

// Computes the label coordinates of all visible buy and sell points
fun calculateTradePointCoordinates(
    state: ChartSharedState,
    textMeasurer: TextMeasurer,
    config: PrimaryChartConfig,
    density: Density,
): List<TradePointCoordinate> {
    val markets = state.markets
    val priceRange = state.priceRange
    val priceSpan = priceRange.span
    // Without this guard a zero span would divide by zero when mapping prices to y, and a
    // zero-sized canvas has nowhere to place labels.
    if (markets.isEmpty() || priceSpan <= 0.0 || state.size == Size.Zero) {
        return emptyList()
    }
    val labels = mutableListOf<TradePointCoordinate>()
    val style = LabelStyle.textStyle
    val scaledHeight = state.size.height * state.scale.y
    val offsetX = state.offset.x
    val offsetY = state.offset.y
    val candleWidth = state.candleLayout.candleWidth
    val halfSpacing = state.candleLayout.spacing / 2
    val minPrice = priceRange.min
    val chartWidth = state.size.width
    val chartHeight = state.size.height
    // Dp values are converted to pixels once per call, not once per point.
    val gapLarge = with(density) { LabelStyle.gapLarge.toPx() }
    val gapSmall = with(density) { LabelStyle.gapSmall.toPx() }
    val labelMargin = with(density) { 15.dp.toPx() }

    // These calls run in a fixed order, so the list holds 1B, 2B, 3B, then 1S, 2S, 3S. Only the
    // first-class points pass divergence providers; the others supply a stop loss alone.
    collectPointLabels(
        config, priceRange, markets, textMeasurer, style, gapLarge, gapSmall, minPrice, priceSpan,
        candleWidth, offsetX, halfSpacing, scaledHeight, offsetY, chartWidth, chartHeight, labelMargin, labels,
        config.buy1PointVisible, state.tradePoints.buy1Points, "1B", true,
        { it.price }, { it.kLineIndex }, { it.stroke }, { it.isConfirmed }, { it.isFired },
        { it.divergenceTypes }, { it.stopLossPrice }, { it.divergenceStrength }, { it.divergenceScope },
    )
    collectPointLabels(
        config, priceRange, markets, textMeasurer, style, gapLarge, gapSmall, minPrice, priceSpan,
        candleWidth, offsetX, halfSpacing, scaledHeight, offsetY, chartWidth, chartHeight, labelMargin, labels,
        config.buy2PointVisible, state.tradePoints.buy2Points, "2B", true,
        { it.price }, { it.kLineIndex }, { it.stroke }, { it.isConfirmed }, { it.isFired },
        stopLossProvider = { it.stopLossPrice },
    )
    collectPointLabels(
        config, priceRange, markets, textMeasurer, style, gapLarge, gapSmall, minPrice, priceSpan,
        candleWidth, offsetX, halfSpacing, scaledHeight, offsetY, chartWidth, chartHeight, labelMargin, labels,
        config.buy3PointVisible, state.tradePoints.buy3Points, "3B", true,
        { it.price }, { it.kLineIndex }, { it.stroke }, { it.isConfirmed }, { it.isFired },
        stopLossProvider = { it.stopLossPrice },
    )
    collectPointLabels(
        config, priceRange, markets, textMeasurer, style, gapLarge, gapSmall, minPrice, priceSpan,
        candleWidth, offsetX, halfSpacing, scaledHeight, offsetY, chartWidth, chartHeight, labelMargin, labels,
        config.sell1PointVisible, state.tradePoints.sell1Points, "1S", false,
        { it.price }, { it.kLineIndex }, { it.stroke }, { it.isConfirmed }, { it.isFired },
        { it.divergenceTypes }, { it.stopLossPrice }, { it.divergenceStrength }, { it.divergenceScope },
    )
    collectPointLabels(
        config, priceRange, markets, textMeasurer, style, gapLarge, gapSmall, minPrice, priceSpan,
        candleWidth, offsetX, halfSpacing, scaledHeight, offsetY, chartWidth, chartHeight, labelMargin, labels,
        config.sell2PointVisible, state.tradePoints.sell2Points, "2S", false,
        { it.price }, { it.kLineIndex }, { it.stroke }, { it.isConfirmed }, { it.isFired },
        stopLossProvider = { it.stopLossPrice },
    )
    collectPointLabels(
        config, priceRange, markets, textMeasurer, style, gapLarge, gapSmall, minPrice, priceSpan,
        candleWidth, offsetX, halfSpacing, scaledHeight, offsetY, chartWidth, chartHeight, labelMargin, labels,
        config.sell3PointVisible, state.tradePoints.sell3Points, "3S", false,
        { it.price }, { it.kLineIndex }, { it.stroke }, { it.isConfirmed }, { it.isFired },
        stopLossProvider = { it.stopLossPrice },
    )
    return labels
}

/**
 * An empty list shows a fixed placeholder instead of an empty string.
 */
private fun formatDivergenceTypes(types: List<DivergenceType>): String =
    if (types.isEmpty()) "未记录" else types.joinToString("、") { divergenceTypeName(it) }

/**
 * The when has no else, so adding a DivergenceType constant fails to compile until it is named
 * here.
 */
private fun divergenceTypeName(type: DivergenceType): String = when (type) {
    DivergenceType.MASA -> "均线面积"
    DivergenceType.ATS -> "趋势力度"
    DivergenceType.CGF -> "中枢引力"
    DivergenceType.MACD -> "MACD面积"
}

@Composable
private fun CrosshairPriceBarLabel(price: Double, referencePrice: Double, yPosition: Float) {
    val density = LocalDensity.current
    Box(
        modifier = Modifier
            .offset(5.dp, with(density) { (yPosition - 14.dp.toPx()).toDp() })
            .background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(3.dp))
            .padding(4.dp, 1.dp)
    ) {
        MobileCompatibleText(
            text = formatCrosshairPriceLabel(price, referencePrice),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 13.sp,
        )
    }
}

// Close of the previous candle; for the first candle it is derived from its change percentage
fun referencePriceAt(markets: List<MarketData>, index: Int): Double {
    if (markets.isEmpty()) {
        return 0.0
    }
    // Indices outside the list are clamped, so a crosshair past either end uses the first or last
    // candle.
    val clampedIndex = index.coerceIn(0, markets.lastIndex)
    if (clampedIndex > 0) {
        return markets[clampedIndex - 1].close
    }
    val first = markets.first()
    // changeAmount is read as a percentage, e.g. close 110 with changeAmount 10 gives ratio 1.1
    // and a reference of 100.
    val changeRatio = 1.0 + first.changeAmount / 100.0
    // A ratio of zero or below (changeAmount at or under -100) cannot be divided by, so 0.0 is
    // returned. The label then shows a 0% change.
    return if (first.close > 0.0 && changeRatio > 0.0) first.close / changeRatio else 0.0
}

// Price on the first line, signed change percentage against the reference price on the second
fun formatCrosshairPriceLabel(price: Double, referencePrice: Double): String {
    // A reference of zero or less yields 0% instead of dividing by it. For example, price 105
    // against 100 gives 5.0, shown as +5.00%.
    val changePercent = if (referencePrice > 0.0) (price - referencePrice) * 100.0 / referencePrice else 0.0
    val percentText = changePercent.formatNumber(2)
    // Only strictly positive changes get a plus sign; zero stays unsigned.
    val signedPercent = if (changePercent > 0.0) "+$percentText" else percentText
    return price.formatNumber(2) + "\n" + signedPercent + "%"
}

// Dashed horizontal line at the close of the latest candle
private fun DrawScope.drawLastPriceLine(
    state: ChartSharedState,
    config: LastPriceLineConfig,
    colorMode: MarketColorMode,
) {
    if (state.markets.isEmpty()) return
    val last = state.markets.last()
    val y = state.priceToY(last)
    // The colour follows the latest candle's changeAmount under the given colour mode.
    val color = colorMode.getColor(last.changeAmount)
    drawLine(
        color = color,
        start = Offset(0f, y),
        end = Offset(size.width, y),
        strokeWidth = config.lineWidth.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 5f)),
    )
}
