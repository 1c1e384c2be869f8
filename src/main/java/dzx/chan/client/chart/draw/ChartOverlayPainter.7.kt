package dzx.chan.client.chart.draw

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.dp
import dzx.chan.client.chart.enum.MarketColorMode
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.model.BuyPoint
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.SellPoint
import app.chan.client.mobile.drawText
import trading.chan.client.chart.coordinate.IntervalNestingIconCoordinate

object ChartOverlayPainter {
    private val accentColor = Color(0xFF5B5CE2)

    fun drawTradeMarkers(
        drawScope: DrawScope,
        state: ChartSharedState,
        textMeasurer: TextMeasurer,
        colorMode: MarketColorMode,
        primaryChartConfig: PrimaryChartConfig
    ) {
        // Without candles there is no price or x position to anchor any label to.
        if (state.markets.isEmpty()) return

        // Buy labels use the up colour and sell labels the down colour. Each key is passed on for
        // the visibility check, the label text and the shape.
        drawBuyLabels(drawScope, state, textMeasurer, state.chan.firstBuyPoints, "1B", colorMode.up, primaryChartConfig)
        drawBuyLabels(drawScope, state, textMeasurer, state.chan.secondBuyPoints, "2B", colorMode.up, primaryChartConfig)
        drawBuyLabels(drawScope, state, textMeasurer, state.chan.thirdBuyPoints, "3B", colorMode.up, primaryChartConfig)
        drawSellLabels(drawScope, state, textMeasurer, state.chan.firstSellPoints, "1S", colorMode.down, primaryChartConfig)
        drawSellLabels(drawScope, state, textMeasurer, state.chan.secondSellPoints, "2S", colorMode.down, primaryChartConfig)
        drawSellLabels(drawScope, state, textMeasurer, state.chan.thirdSellPoints, "3S", colorMode.down, primaryChartConfig)
    }

    private fun drawBuyLabels(
        drawScope: DrawScope,
        state: ChartSharedState,
        textMeasurer: TextMeasurer,
        markers: List<BuyPoint>,
        key: String,
        color: Color,
        primaryChartConfig: PrimaryChartConfig
    ) {
        drawLabels(
            drawScope = drawScope,
            state = state,
            textMeasurer = textMeasurer,
            items = markers,
            isVisible = { isMarkerVisible(primaryChartConfig, key, it) },
            text = { markerLabel(key, it) },
            color = color,
            isBuy = true,
            pivotIndex = { it.pivotIndex },
            isActive = { isMarkerActive(it) }
        ) { marker, active ->
            markerShape(primaryChartConfig, color, marker, active)
        }
    }

    private fun drawSellLabels(
        drawScope: DrawScope,
        state: ChartSharedState,
        textMeasurer: TextMeasurer,
        trades: List<SellPoint>,
        key: String,
        color: Color,
        primaryChartConfig: PrimaryChartConfig
    ) {
        drawLabels(
            drawScope = drawScope,
            state = state,
            textMeasurer = textMeasurer,
            items = trades,
            isVisible = { isTradeVisible(primaryChartConfig, key, it) },
            text = { tradeLabel(key, it) },
            color = color,
            isBuy = false,
            pivotIndex = { it.pivotIndex },
            isActive = { isTradeActive(it) }
        ) { trade, active ->
            tradeShape(primaryChartConfig, color, trade, active)
        }
    }

    private fun <T> drawLabels(
        drawScope: DrawScope,
        state: ChartSharedState,
        textMeasurer: TextMeasurer,
        items: List<T>,
        isVisible: (T) -> Boolean,
        text: (T) -> String,
        color: Color,
        isBuy: Boolean,
        pivotIndex: (T) -> Int,
        isActive: (T) -> Boolean,
        shape: (T, Boolean) -> ColorMode?
    ) {
        if (items.isEmpty()) return

        val markets = state.markets
        val indexRange = state.indexRange
        val priceRange = indexRange.priceMargin
        // priceMargin is the divisor in anchorRatio, so a zero or negative span would give
        // infinite or flipped positions.
        if (priceRange <= 0.0) return

        val visibleRange = findVisibleRange(
            label = "tradePoints",
            items = items, indexRange = indexRange,
            start = pivotIndex,
            end = pivotIndex
        )
        // first > second means no item falls in the visible index range.
        if (visibleRange.first > visibleRange.second) return

        val textStyle = LabelStyle.instance.textStyle
        val horizontalPadding = with(drawScope) { LabelStyle.instance.gapLarge.toPx() }
        val verticalPadding = with(drawScope) { LabelStyle.instance.gapSmall.toPx() }
        val edgeInset = with(drawScope) { 15.dp.toPx() }
        val chartHeight = state.canvasSize.height * state.scale.y
        val originX = state.chartOffset.x
        val originY = state.chartOffset.y
        val candleStep = state.candleLayout.spacing
        val halfCandleWidth = state.candleLayout.candleWidth / 2
        val minPrice = indexRange.minPrice
        // Number of labels already placed on each candle, used to stack them
        val stackedCounts = LinkedHashMap<Int, Int>()

        for (index in visibleRange.first..visibleRange.second) {
            val item = items[index]
            if (!isVisible(item)) continue

            val pivot = pivotIndex(item)
            // Skips pivots outside the loaded candles, because markets[pivot] would throw.
            if (pivot !in markets.indices) continue
            val active = isActive(item)

            // Several labels on the same candle are pushed further from it, one slot (label height
            // plus verticalPadding) per label already placed there.
            val stackedIndex = stackedCounts[pivot] ?: 0
            stackedCounts[pivot] = stackedIndex + 1

            val measuredText = textMeasurer.measure(text(item), textStyle)
            val labelWidth = measuredText.size.width + horizontalPadding * 2
            val labelHeight = measuredText.size.height + verticalPadding * 2
            val stackOffset = stackedIndex * (labelHeight + verticalPadding)

            // Buy labels hang below the candle's low, sell labels sit above its high
            val baseMarket = markets[pivot]
            // Maps the anchor price to a 0..1 share of the visible price span. For example, low
            // 90, minPrice 80 and priceMargin 40 give 0.25, and with a chart height of 400 the
            // anchor sits at y = 300 + originY.
            val anchorRatio = ((if (isBuy) baseMarket.low else baseMarket.high) - minPrice) / priceRange
            val baseCenterX = pivot * candleStep + originX + halfCandleWidth
            // Screen y grows downward, so the ratio is flipped: 1.0 (minPrice + priceMargin) lands
            // at the top and 0.0 (minPrice) at the bottom.
            val baseAnchorY = (chartHeight * (1 - anchorRatio)).toFloat() + originY

            // The upper bound is floored at 0 because coerceIn throws when the maximum is below
            // the minimum, which happens when a label is wider than the canvas.
            val labelX = (baseCenterX - (labelWidth / 2)).coerceIn(
                0f,
                (drawScope.size.width - labelWidth).coerceAtLeast(0f)
            )
            // Floored at 0 for the same reason when a label is taller than the canvas. Clamping
            // can make stacked labels overlap at the edges.
            val viewHeight = (drawScope.size.height - labelHeight).coerceAtLeast(0f)
            val labelY = if (isBuy) {
                (baseAnchorY + edgeInset + stackOffset).coerceIn(0f, viewHeight)
            } else {
                (baseAnchorY - labelHeight - edgeInset - stackOffset).coerceIn(0f, viewHeight)
            }

            val labelTopLeft = Offset(labelX, labelY)
            // Inactive labels are drawn fainter than active ones.
            val labelColor = color.copy(alpha = if (active) 0.86f else 0.38f)
            drawScope.drawRoundRect(
                color = labelColor,
                topLeft = labelTopLeft,
                size = Size(labelWidth, labelHeight),
                cornerRadius = CornerRadius(
                    with(drawScope) { LabelStyle.instance.cornerRadius.toPx() },
                    with(drawScope) { LabelStyle.instance.cornerRadius.toPx() }
                )
            )
            // A null style leaves only the filled background, with no border.
            when (val itemStyle = shape(item, active)) {
                null -> Unit
                is ColorMode.SingleColor -> {
                    drawLabelBox(
                        drawScope, labelTopLeft, labelWidth, labelHeight, itemStyle.color, active
                    )
                }
                is ColorMode.DoubleColor -> {
                    // Two-colour style: an outer 2dp border in the item colour, then a white 1dp
                    // border inset by 2dp inside it.
                    drawLabelBox(
                        drawScope, labelTopLeft, labelWidth, labelHeight, itemStyle.color, active,
                        with(drawScope) { 2.dp.toPx() }
                    )
                    val inset = with(drawScope) { 2.dp.toPx() }
                    // The inner box shrinks by the inset on every side, so on very small labels
                    // its size can reach zero and drawLabelBox skips it.
                    drawLabelBox(
                        drawScope, Offset(labelTopLeft.x + inset, labelTopLeft.y + inset),
                        labelWidth - inset * 2, labelHeight - inset * 2, Color.White.copy(alpha = 0.86f), active,
                        with(drawScope) { 1.dp.toPx() },
                        with(drawScope) { 2.25.dp.toPx() }
                    )
                }
            }
            // The text is drawn last so it sits on top of the fill and borders, offset by the same
            // padding that was added to the label size.
            val textOffset = Offset(labelTopLeft.x + horizontalPadding, labelTopLeft.y + verticalPadding)
            drawScope.drawText(measuredText, topLeft = textOffset)
        }
    }

    fun drawLabelBox(
        drawScope: DrawScope,
        labelTopLeft: Offset,
        labelWidth: Float,
        labelHeight: Float,
        color: Color,
        active: Boolean,
        strokeWidth: Float = with(drawScope) { 1.5.dp.toPx() },
        cornerRadius: Float = with(drawScope) { LabelStyle.instance.cornerRadius.toPx() }
    ) {
        // Guards against empty or negative boxes, such as an inset box inside a label smaller than
        // twice the inset.
        if (labelWidth <= 0f || labelHeight <= 0f) return

        // Active labels get a solid border, inactive ones a dashed border
        val pathEffect = if (active) {
            null
        } else {
            PathEffect.dashPathEffect(
                floatArrayOf(with(drawScope) { 5.dp.toPx() }, with(drawScope) { 3.dp.toPx() }),
                0f
            )
        }
        drawScope.drawRoundRect(
            color = color.copy(alpha = 0.95f),
            topLeft = labelTopLeft,
            size = Size(labelWidth, labelHeight),
            cornerRadius = CornerRadius(cornerRadius, cornerRadius),
            style = Stroke(width = strokeWidth, pathEffect = pathEffect)
        )
    }

    fun drawPointMarker(drawScope: DrawScope, center: Offset, point: IntervalNestingIconCoordinate) {
        val markerSize = defaultMarkerSize(drawScope)
        val markerColor = Color.White
        // The marker is centred on the given point.
        val topLeft = Offset(
            x = center.x - markerSize.width / 2f,
            y = center.y - markerSize.height / 2f
        )

        drawScope.drawRoundRect(
            color = accentColor.copy(alpha = 0.65f),
            topLeft = topLeft,
            size = markerSize,
            cornerRadius = CornerRadius(with(drawScope) { 6.dp.toPx() }, with(drawScope) { 6.dp.toPx() })
        )
        drawScope.drawRoundRect(
            color = markerColor,
            topLeft = topLeft,
            size = markerSize,
            style = Stroke(
                width = with(drawScope) { 2.dp.toPx() },
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 5f), 0f)
            ),
            cornerRadius = CornerRadius(with(drawScope) { 6.dp.toPx() }, with(drawScope) { 6.dp.toPx() })
        )
    }
}
