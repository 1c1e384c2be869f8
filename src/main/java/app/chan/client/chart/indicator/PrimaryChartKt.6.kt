package app.chan.client.chart.indicator

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import dzx.chan.client.chart.draw.dpToPx
import chan.client.chart.indicator.fibonacci.FibonacciDrawingSnapshot
import chan.client.chart.indicator.fibonacci.FibonacciIndicatorConfig
import chan.client.chart.indicator.fibonacci.FibonacciLevel
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.MAConfig
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.mobile.drawText
import dzx.chan.client.ext.format.formatNumber as formatPrice
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

private fun DrawScope.drawFibonacciLevels(
        chartState: ChartSharedState,
        snapshot: FibonacciDrawingSnapshot,
        config: FibonacciIndicatorConfig,
        textLayouts: Map<FibonacciLevel, TextLayoutResult>,
) {
    val visibleMarkets = chartState.markets
    val visibleIndexRange = chartState.indexRange
    if (visibleMarkets.isEmpty() || visibleIndexRange.priceMargin <= 0.0) return
    val indicatorStartX = chartState.toPixelX(2.dp.toPx())
    val indicatorEndX = run {
        // At least 1dp, so the end always lies right of the start.
        val configuredLength = config.lineLengthDp.coerceAtLeast(1)
        indicatorStartX + configuredLength.dp.toPx()
    }
    // Skip drawing when the whole span lies left of or right of the view.
    if (indicatorEndX <= 0f || indicatorStartX >= size.width) return
    val zeroAnchorX = indicatorStartX.coerceAtLeast(0f)
    val oneHundredAnchorX = indicatorEndX.coerceAtMost(size.width)
    // Clamping to the view can leave zero or negative width.
    if (oneHundredAnchorX <= zeroAnchorX) return
    val strokeWidth = dpToPx(config.lineWidth)
    val labelGap = 4.dp.toPx()
    val labelInset = 2.dp.toPx()
    snapshot.levels.forEach { level ->
        val y = chartState.priceToPixelY(snapshot.range.levelPrice(level))
        // A level off the visible price range draws neither line nor label.
        if (y < 0f || y > size.height) return@forEach
        val color = config.colorOf(level)
        val startX = when (level) {
            // The 0 and 100 lines start at their anchor candles; every other level starts at the
            // indicator start.
            FibonacciLevel.ZERO -> chartState.toPixelY(snapshot.zeroAnchorIndex)
            FibonacciLevel.ONE_HUNDRED -> chartState.toPixelY(snapshot.oneHundredAnchorIndex)
            else -> indicatorStartX
        }.coerceIn(0f, size.width)
        // An anchor clamped to or beyond the end leaves no visible segment, so both the line and
        // its label are skipped.
        if (oneHundredAnchorX <= startX) return@forEach
        drawLine(
                color = color,
                start = Offset(startX, y),
                end = Offset(oneHundredAnchorX, y),
                strokeWidth = strokeWidth
        )
        if (!config.labelVisible) return@forEach
        val layout = textLayouts[level] ?: return@forEach
        // Keeps the label inside the right edge but never left of labelInset, e.g. width 300,
        // label 40, inset 2 caps at 258, so an anchor of 280 + 4 becomes 258.
        val labelLeft = (oneHundredAnchorX + labelGap)
                .coerceAtMost((size.width - layout.size.width - labelInset).coerceAtLeast(labelInset))
        // Centres the label on the line, then clamps it so it stays fully within the chart height
        // when there is room.
        val labelTop = (y - layout.size.height / 2f).coerceIn(
                0f,
                (size.height - layout.size.height).coerceAtLeast(0f)
        )
        drawText(
                textLayout = layout,
                topLeft = Offset(labelLeft, labelTop)
        )
    }
}

private fun ChartSharedState.toPixelY(index: Int): Float {
    // Maps a candle index to the horizontal centre of that candle, e.g. index 3, step 10,
    // marginTop.x 5, width 8 gives 30 + 5 + 4 = 39.
    return index.toFloat() * baseLineSizeType.candleStep() + marginTop.x + baseLineSizeType.candleWidth() / 2f
}

@Composable

private fun BoxScope.MovingAveragesInfo(
    currentIndex: Int,
    maDataProvider: (MAConfig) -> List<Double>,
    config: PrimaryChartConfig,
    lineIndex: Int
) {
    // Rows stack 16dp apart, e.g. lineIndex 1 puts this row 18dp from the top.
    MobileCompatibleText(
        text = buildAnnotatedString {
            withStyle(style = SpanStyle(
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = MaterialTheme.typography.bodySmall.fontSize
            )) {
                append("MA")
            }
            config.maConfigList.forEach { maConfig ->
                if (maConfig.visible) {
                    val values = maDataProvider(maConfig)
                    // Providers may return fewer values than the cursor index, so those averages
                    // are omitted.
                    if (currentIndex < values.size) {
                        withStyle(style = SpanStyle(
                            color = maConfig.color,
                            fontSize = MaterialTheme.typography.bodySmall.fontSize
                        )) {
                            append("  MA${maConfig.period}:${values[currentIndex].formatPrice(2)}")
                        }
                    }
                }
            }
        },
        modifier = Modifier
            .align(Alignment.TopStart)
            .padding(start = 48.dp, top = (2 + lineIndex * 16).dp)
    )
}

@Composable

private fun BoxScope.ExponentialMovingAveragesInfo(
    currentIndex: Int,
    emaDataProvider: (MAConfig) -> List<Double>,
    config: PrimaryChartConfig,
    lineIndex: Int
) {
    MobileCompatibleText(
        text = buildAnnotatedString {
            withStyle(style = SpanStyle(
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = MaterialTheme.typography.bodySmall.fontSize
            )) {
                append("EMA")
            }
            config.emaConfigList.forEach { emaConfig ->
                if (emaConfig.visible) {
                    val values = emaDataProvider(emaConfig)
                    if (currentIndex < values.size) {
                        withStyle(style = SpanStyle(
                            color = emaConfig.color,
                            fontSize = MaterialTheme.typography.bodySmall.fontSize
                        )) {
                            append("  EMA${emaConfig.period}:${values[currentIndex].formatPrice(2)}")
                        }
                    }
                }
            }
        },
        modifier = Modifier
            .align(Alignment.TopStart)
            .padding(start = 48.dp, top = (2 + lineIndex * 16).dp)
    )
}
