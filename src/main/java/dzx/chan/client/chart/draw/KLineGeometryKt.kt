/*
 * Turns the chart's shared state into candle geometry and paints it. buildCacheKey snapshots the
 * inputs the layout depends on. buildDrawGeometry turns that key into body rectangles and two
 * hairline paths, one per up or down color, and builds plain or chan candles depending on the line
 * type. drawKLine then translates the canvas by the given offset and paints the bodies, then the
 * paths. The offset is not part of the key, so moving the chart alone leaves the key unchanged.
 */
package dzx.chan.client.chart.draw

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import dzx.chan.client.chart.enum.LineType
import dzx.chan.client.chart.enum.MarketColorMode
import dzx.chan.client.chart.enum.UpCandleStyle
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.MarketData
import chan.client.chart.PerfStats
import kotlin.math.max
import kotlin.math.min

internal fun buildCacheKey(
    state: ChartSharedState,
    type: LineType,
    mode: MarketColorMode,
    style: UpCandleStyle,
    metrics: ChartDrawMetrics,
): KLineGeometryCacheKey {
    // This clamps to the same exclusive index span that buildDrawGeometry walks.
    val start = state.indexRange.first.coerceAtLeast(0)
    val end = state.indexRange.last.coerceAtMost(state.markets.size)
    // Hash of the visible chan high/low values and validity, so cached geometry follows their changes.
    val fp = if (type == LineType.CHAN_KLINE) {
        var h = 1125899906842597L
        for (k in start until end) {
            val m = state.markets[k]
            val c = m.chanMarketData
            val hi = if (c != null) c.high else m.high
            val lo = if (c != null) c.low else m.low
            // toBits folds in each price's exact bit pattern; Long overflow simply wraps.
            h = (h * 31L + hi.toBits()) * 31L + lo.toBits()
            // A candle without chan data counts as valid, matching the FILLED style it is given.
            h = h * 31L + (if (c != null && !c.isValid) 0L else 1L)
        }
        h
    } else {
        // Non-chan layouts never read chan data, so a constant leaves those keys compared on their
        // other fields.
        0L
    }
    // The index fields are copied unclamped. scaledHeight folds vertical zoom into the pixel
    // height, e.g. 300px at zoom 1.5 gives 450px.
    return KLineGeometryCacheKey(
        markets = state.markets,
        firstIndex = state.indexRange.first,
        lastIndex = state.indexRange.last,
        minPrice = state.indexRange.minPrice,
        priceMargin = state.indexRange.priceMargin,
        scaledHeight = state.chartSize.height * state.zoom.y,
        lineWidth = state.lineSize.width,
        lineTotalWidth = state.lineSize.totalExtent,
        mergeKlineNum = state.gridStep,
        lineType = type,
        marketColorMode = mode,
        upCandleStyle = style,
        drawMetrics = metrics,
        chanMarketFingerprint = fp,
    )
}

internal fun buildDrawGeometry(key: KLineGeometryCacheKey): KLineDrawGeometry {
    val upStrokePath = Path()
    val downStrokePath = Path()
    val bodies = ArrayList<KLineBodyGeometry>()
    // A non-positive margin would divide by zero or flip the axis in priceToY, so empty geometry
    // is returned instead.
    if (key.priceMargin <= 0 || key.markets.isEmpty()) {
        return KLineDrawGeometry(bodies, upStrokePath, downStrokePath)
    }
    val start = key.firstIndex.coerceAtLeast(0)
    val end = key.lastIndex.coerceAtMost(key.markets.size)
    // At or below the threshold a candle is too narrow for a body, so only its high-low hairline
    // is drawn.
    val compressed = key.lineWidth <= key.drawMetrics.compressedCandleWidthThreshold
    val half = key.lineWidth / 2f

    for (i in start until end) {
        // With mergeKlineNum 3, only indices 0, 3, 6 and so on are drawn; zero or a negative value
        // draws every index.
        if (key.mergeKlineNum > 0 && i % key.mergeKlineNum != 0) continue
        val market = key.markets[i]
        // x is measured from index 0, not from start; drawKLine's offset shifts it into view.
        val x = i * key.lineTotalWidth
        val color = key.marketColorMode.getColor(market.open, market.close)
        // Any color other than the mode's up color goes to the down path. Each path is later
        // stroked with mode.up or mode.down, not with the candle's own color.
        val strokePath = if (color == key.marketColorMode.up) upStrokePath else downStrokePath
        if (key.lineType == LineType.CHAN_KLINE) {
            addChanCandleBodies(key, market, x, color, strokePath, compressed, half, bodies)
        } else {
            addCandleBodies(key, market, x, color, strokePath, compressed, half, bodies)
        }
    }

    PerfStats.recordPost()
    return KLineDrawGeometry(bodies, upStrokePath, downStrokePath)
}

private fun addCandleBodies(
    key: KLineGeometryCacheKey,
    market: MarketData,
    x: Float,
    color: Color,
    hairlinePath: Path,
    compressed: Boolean,
    half: Float,
    bodies: MutableList<KLineBodyGeometry>,
) {
    // Higher prices map to smaller y, nearer the top.
    val open = key.priceToY(market.open)
    val close = key.priceToY(market.close)
    val high = key.priceToY(market.high)
    val low = key.priceToY(market.low)
    val centerX = x + half
    if (compressed) {
        hairlinePath.moveTo(centerX, high)
        hairlinePath.lineTo(centerX, low)
        return
    }
    val bodyTop = min(open, close)
    val bodyBottom = max(open, close)
    // A candle whose open equals its close still gets a body one hairline tall.
    val bodyHeight = max(key.drawMetrics.minCandleBodyHeight, bodyBottom - bodyTop)
    // A candle with no range becomes a horizontal hairline across the slot at that price, with no
    // body.
    if (market.high == market.low) {
        hairlinePath.moveTo(x, high)
        hairlinePath.lineTo(x + key.lineWidth, high)
        return
    }

    // Only up-colored candles can be hollow. Their wick is split at the body edges so it does not
    // show through the outline; high's y is at most bodyTop's.
    val isHollow = key.upCandleStyle.hollow && color == key.marketColorMode.up
    if (isHollow) {
        hairlinePath.moveTo(centerX, high)
        hairlinePath.lineTo(centerX, bodyTop)
        hairlinePath.moveTo(centerX, low)
        hairlinePath.lineTo(centerX, bodyBottom)
    } else {
        hairlinePath.moveTo(centerX, high)
        hairlinePath.lineTo(centerX, low)
    }

    bodies += KLineBodyGeometry(
        color = color,
        topLeft = Offset(x, bodyTop),
        size = Size(key.lineWidth, bodyHeight),
        style = if (isHollow) BodyStyle.HOLLOW else BodyStyle.FILLED,
    )
}

/**
 * A chan candle's body spans its chan high to low, with no wick. It falls back to the raw market
 * range when chan data is missing.
 */
private fun addChanCandleBodies(
    key: KLineGeometryCacheKey,
    market: MarketData,
    x: Float,
    color: Color,
    hairlinePath: Path,
    compressed: Boolean,
    half: Float,
    bodies: MutableList<KLineBodyGeometry>,
) {
    val chan = market.chanMarketData
    val high = chan?.high ?: market.high
    val low = chan?.low ?: market.low
    val yHigh = key.chanPriceToY(high)
    val yLow = key.chanPriceToY(low)
    val centerX = x + half
    if (compressed) {
        hairlinePath.moveTo(centerX, yHigh)
        hairlinePath.lineTo(centerX, yLow)
        return
    }
    // The flat check compares prices before they are mapped, just as for plain candles.
    if (high == low) {
        hairlinePath.moveTo(x, yHigh)
        hairlinePath.lineTo(x + key.lineWidth, yHigh)
        return
    }
    // No minimum height is applied here. Invalid chan data gets a dashed outline.
    bodies += KLineBodyGeometry(
        color = color,
        topLeft = Offset(x, min(yHigh, yLow)),
        size = Size(key.lineWidth, max(yHigh, yLow) - min(yHigh, yLow)),
        style = if (chan != null && !chan.isValid) BodyStyle.DASHED else BodyStyle.FILLED,
    )
}

internal fun DrawScope.drawKLine(
    geometry: KLineDrawGeometry,
    offset: Offset,
    mode: MarketColorMode,
    metrics: ChartDrawMetrics,
) {
    val stroke = Stroke(width = metrics.hairline)
    // The dashes are 5px on and 8px off in raw pixels, not scaled by density.
    val dashedStroke = Stroke(
        width = metrics.hairline,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 8f), 0f),
    )
    // The size is saved along with the canvas state and restored in finally, so the translation
    // does not reach later drawing even if a draw call throws.
    val savedSize = drawContext.size
    drawContext.canvas.save()
    try {
        drawContext.transform.translate(offset.x, offset.y)
        // Bodies are painted first so the wick and flat-candle hairlines lie on top.
        geometry.bodies.forEach { body ->
            when (body.style) {
                BodyStyle.FILLED -> drawRect(body.color, body.topLeft, body.size)
                BodyStyle.HOLLOW -> drawRect(body.color, body.topLeft, body.size, style = stroke)
                BodyStyle.DASHED -> drawRect(body.color, body.topLeft, body.size, style = dashedStroke)
            }
        }
        if (!geometry.upStrokePath.isEmpty) {
            drawPath(geometry.upStrokePath, mode.up, style = stroke)
        }
        if (!geometry.downStrokePath.isEmpty) {
            drawPath(geometry.downStrokePath, mode.down, style = stroke)
        }
    } finally {
        drawContext.canvas.restore()
        drawContext.size = savedSize
    }
    PerfStats.recordDrop()
}

/**
 * With scaledHeight 400, minPrice 10 and priceMargin 20, price 25 maps to 400 × (1 − 0.75) = 100;
 * minPrice maps to 400 and minPrice + 20 maps to 0.
 */
private fun KLineGeometryCacheKey.priceToY(price: Double): Float {
    return (scaledHeight * (1 - (price - minPrice) / priceMargin)).toFloat()
}

/**
 * This is the same mapping as priceToY, applied to the chan high and low values.
 */
private fun KLineGeometryCacheKey.chanPriceToY(price: Double): Float {
    return (scaledHeight * (1 - (price - minPrice) / priceMargin)).toFloat()
}
