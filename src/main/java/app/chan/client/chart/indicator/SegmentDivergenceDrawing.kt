package app.chan.client.chart.indicator

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import trading.chan.client.chart.coordinate.CoordinateUtils
import trading.chan.client.chart.coordinate.SegmentDivergenceCoordinate
import dzx.chan.client.chart.draw.ChartOverlayPainter
import dzx.chan.client.chart.draw.LabelStyle
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.chart.enum.MarketColorMode
import app.chan.client.chart.model.ChartSharedState
import dzx.chan.client.ext.TechnicalIndicators
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.mobile.drawText
import app.chan.client.theme.AppPopupStyle
import chan.kernel.Direction
import chan.kernel.DivergenceKind
import chan.kernel.IndicatorSource
import chan.kernel.SegmentDivergencePoint
import chan.kernel.SegmentKind

fun isDivergenceVisible(point: SegmentDivergencePoint, config: PrimaryChartConfig): Boolean {
    val structureVisible = when (point.kind()) {
        SegmentKind.SEGMENT -> config.segment.visible
        SegmentKind.TREND -> config.trend.visible
    }
    val markerConfig = if (point.direction() == Direction.UP) config.segmentTopDivergence else config.segmentBottomDivergence
    // A marker shows only when its structure layer and its top or bottom marker layer are both on.
    // Candidates also need showCandidates.
    return structureVisible && markerConfig.visible && (markerConfig.showCandidates || point.isConfirmed())
}

// Places the labels beside their structure points; labels sharing an index and direction are stacked.
fun layoutLabels(
    shared: ChartSharedState,
    config: PrimaryChartConfig,
    measurer: TextMeasurer,
    density: Density
): List<SegmentDivergenceCoordinate> {
    // An empty series, zero size or non-positive price span yields no labels, and the span is
    // never divided by zero below.
    if (shared.markets.isEmpty() || shared.indexRange.priceMargin <= 0.0 || shared.chartSize == Size.Zero) return emptyList()
    val labelHalfWidth = with(density) { 88.dp.toPx() }
    val labelGap = with(density) { 6.dp.toPx() }
    val labelPadding = with(density) { 4.dp.toPx() }
    val minimumShown = shared.indexRange.first
    val maximumShown = shared.indexRange.last
    // The end index is exclusive. Points at the same index and direction form one stack.
    val groups = shared.chan.segmentDivergences()
        .filter { isDivergenceVisible(it, config) && it.index() in minimumShown..<maximumShown }
        .groupBy { it.index() to it.direction() }
    return groups.values.flatMap { points ->
        val primary = points.first()
        val above = primary.direction() == Direction.UP
        val labelSizes = points.map { point ->
            val text = CoordinateUtils.describeWithRank(point)
            val measured = measurer.measure(text, LabelStyle.textStyle)
            Size(
                measured.size.width + with(density) { LabelStyle.gapLarge.toPx() } * 2,
                measured.size.height + with(density) { LabelStyle.gapSmall.toPx() } * 2
            )
        }
        // The x of the candle centre at this index.
        val pivotX = primary.index() * shared.candleMetrics.spacing + shared.offset.x + shared.candleMetrics.candleWidth / 2
        val maximumLabelWidth = labelSizes.maxOf { it.width }
        // Labels go to the right when they fit there, otherwise toward the wider half of the chart.
        val direction = if (pivotX + labelHalfWidth + labelGap + maximumLabelWidth + labelPadding <= shared.chartSize.width) {
            1f
        } else if (pivotX < shared.chartSize.width / 2) {
            1f
        } else {
            -1f
        }
        // Maps price to y with minPrice at the bottom of the zoomed height. For example, height
        // 400, zoom 1, minPrice 10, span 10 and price 15 give 200 plus offset.y. The label
        // pivot is then shifted 44dp above the point for UP and 44dp below otherwise.
        val pivotY = (shared.chartSize.height * shared.zoom.y * (1 - (primary.price() - shared.indexRange.minPrice) / shared.indexRange.priceMargin)).toFloat() +
            shared.offset.y + if (above) -with(density) { 44.dp.toPx() } else with(density) { 44.dp.toPx() }
        // Labels plus the gaps between them: three 20px labels with a 6px gap give 72px.
        val stackHeight = labelSizes.sumOf { it.height.toDouble() }.toFloat() + labelGap * (labelSizes.size - 1)
        // For an upward stack, the top moves up by the height of the other labels. The first
        // point's label is always centred on pivotY, and the stack grows away from the structure.
        var nextTop = pivotY - labelSizes.first().height / 2 - if (above) stackHeight - labelSizes.first().height else 0f
        // The maxOf keeps coerceIn's bounds ordered. When the stack is taller than the chart, it
        // is pinned at labelPadding.
        nextTop = nextTop.coerceIn(labelPadding, maxOf(shared.chartSize.height - stackHeight - labelPadding, labelPadding))
        // Upward groups are placed in reverse, so the returned order follows screen position, not
        // the order of points. labelSizes is still read by the original index.
        points.indices.let { indexes -> if (above) indexes.reversed() else indexes }.map { index ->
            val point = points[index]
            val labelSize = labelSizes[index]
            val leftValue = if (direction > 0) pivotX + labelHalfWidth + labelGap else pivotX - labelHalfWidth - labelGap - labelSize.width
            // Clamps horizontally so the label stays inside the chart, with the same guard for
            // labels wider than the chart.
            val left = leftValue.coerceIn(labelPadding, maxOf(shared.chartSize.width - labelSize.width - labelPadding, labelPadding))
            val rect = Rect(Offset(left, nextTop), labelSize)
            nextTop += labelSize.height + labelGap
            val connectorX = if (direction > 0) rect.left - labelGap else rect.right + labelGap
            val connectorY = rect.center.y
            val pivot = Offset(connectorX, connectorY)
            // Each marker uses its own point's price and has no 44dp offset, so it sits on the
            // structure itself.
            val markerY = (shared.chartSize.height * shared.zoom.y * (1 - (point.price() - shared.indexRange.minPrice) / shared.indexRange.priceMargin)).toFloat() + shared.offset.y
            // The leader runs level from the marker to 45% of the way, slants to the label's y by
            // 75%, then ends one gap short of the label edge.
            val middleX = pivotX + (connectorX - pivotX) * 0.45f
            val middleX2 = pivotX + (connectorX - pivotX) * 0.75f
            SegmentDivergenceCoordinate(
                rect = rect,
                point = point,
                leaderPoints = listOf(
                    Offset(pivotX, markerY), Offset(middleX, markerY), Offset(middleX2, connectorY), pivot
                ),
                markerRadius = with(density) { 4.dp.toPx() }
            )
        }
    }
}

@Composable
fun SegmentDivergenceLabels(
    coordinates: List<SegmentDivergenceCoordinate>,
    measurer: TextMeasurer,
    colors: MarketColorMode
) {
    val backgroundColor = MaterialTheme.colorScheme.background
    // Measured in the same order as coordinates, so labelLayouts[index] matches each divergence.
    val labelLayouts = remember(coordinates, measurer) {
        coordinates.map { coordinate -> measurer.measure(CoordinateUtils.describeWithRank(coordinate.point), LabelStyle.textStyle) }
    }
    // Clip to the overlay bounds.
    Canvas(Modifier.fillMaxSize().clipToBounds()) {
        coordinates.forEachIndexed { index, divergence ->
            val accent = if (divergence.point.direction() == Direction.UP) colors.down else colors.up
            val path = Path().apply { moveTo(divergence.firstLeaderPoint.x, divergence.firstLeaderPoint.y); divergence.leaderPoints.drop(1).forEach { lineTo(it.x, it.y) } }
            drawPath(
                path = path,
                color = accent,
                style = Stroke(width = 1.5.dp.toPx(), pathEffect = if (divergence.point.isConfirmed()) null else PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 3.dp.toPx())))
            )
            // Diamond marker at the structure point.
            val marker = Path().apply {
                val origin = divergence.firstLeaderPoint; val radius = divergence.markerRadius
                moveTo(origin.x, origin.y - radius); lineTo(origin.x + radius, origin.y); lineTo(origin.x, origin.y + radius); lineTo(origin.x - radius, origin.y); close()
            }
            // Filling with the background first hides the leader line under the diamond.
            drawPath(marker, backgroundColor)
            drawPath(marker, accent, style = Stroke(width = 1.5.dp.toPx()))
            // Confirmed labels are filled more opaquely than candidates. Only candidates also get
            // a box outline and a dashed leader.
            val fillColor = accent.copy(alpha = if (divergence.point.isConfirmed()) 0.86f else 0.38f)
            drawRoundRect(fillColor, divergence.rect.topLeft, divergence.rect.size, CornerRadius(LabelStyle.gapMedium.toPx()))
            if (!divergence.point.isConfirmed()) {
                ChartOverlayPainter.drawLabelBox(this, divergence.rect.topLeft, divergence.rect.width, divergence.rect.height, accent, shadow = false)
            }
            // The text inset matches the gapLarge and gapSmall padding added to the label size in
            // layoutLabels.
            drawText(labelLayouts[index], topLeft = divergence.rect.topLeft + Offset(LabelStyle.gapLarge.toPx(), LabelStyle.gapSmall.toPx()))
        }
    }
}

@Composable
fun SegmentDivergenceHighlight(shared: ChartSharedState, point: SegmentDivergencePoint?) {
    // Nothing is drawn without a selected point or with a non-positive price span.
    if (point == null || shared.indexRange.priceMargin <= 0.0) return
    // Dashed lines along the two compared legs.
    Canvas(Modifier.fillMaxSize().clipToBounds()) {
        val previous = point.previousLeg(); val current = point.currentLeg()
        // The previous leg is blue and the current leg is orange.
        listOf(previous to Color(0xFF1976D2), current to Color(0xFFEF6C00)).forEach { (leg, color) ->
            drawLine(color, pointAt(shared, leg.startIndex(), leg.startPrice()), pointAt(shared, leg.endIndex(), leg.endPrice()), 4.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(8.dp.toPx(), 4.dp.toPx())))
        }
    }
}

@Composable
fun SegmentDivergenceDetails(
    point: SegmentDivergencePoint,
    shared: ChartSharedState,
    onClose: () -> Unit
) {
    Surface(
        modifier = Modifier.widthIn(max = 340.dp).padding(8.dp),
        shape = AppPopupStyle.shape,
        color = AppPopupStyle.containerColor,
        contentColor = AppPopupStyle.contentColor,
        border = AppPopupStyle.border,
        tonalElevation = AppPopupStyle.smallSpacing,
        shadowElevation = AppPopupStyle.largeSpacing
    ) {
        Column(
            Modifier
                .heightIn(max = 420.dp)
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                MobileCompatibleText(CoordinateUtils.describeTypeAndDirection(point), Modifier.weight(1f), fontWeight = FontWeight.Bold)
                TextButton(onClick = onClose) {
                    MobileCompatibleText("关闭")
                }
            }
            buildDetailRows(
                point,
                shared.klineFreq
            ) { i ->
                timeAt(shared, i)
            }.forEach { (label, value) ->
                MobileCompatibleText("$label：$value", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

fun buildDetailRows(
    point: SegmentDivergencePoint,
    freq: KlineFreq,
    timeText: (Int) -> String
): List<Pair<String, String>> {
    val rows = mutableListOf<Pair<String, String>>()

    val score = point.score()
    // Filled stars are padded with empty ones to five, then the total is appended. Three stars
    // give ★★★☆☆. No score, or no stars, gives the unrated text.
    rows.add("背离指数" to (score?.let { s ->
        s.stars()?.let { stars ->
            "${"★".repeat(stars)}${"☆".repeat(5 - stars)}  ${s.total()}/100"
        } ?: "暂不评级"
    } ?: "暂不评级"))

    rows.add("状态" to if (point.isConfirmed()) "已确认" else "候选（可撤销）")

    if (score != null) {
        score.items().forEach { item ->
            val label = when (item.source()) {
                IndicatorSource.MACD -> "MACD 面积"
                IndicatorSource.DIF -> "DIF 极值"
                IndicatorSource.VOLUME -> "平均成交量"
            }
            // An item with no earned points shows its reason instead. When points are present,
            // ratio is read as non-null.
            val value = item.points()?.let { earned ->
                "${TechnicalIndicators.formatNumber(earned, fractionDigits = 1)}分 · C/A ${TechnicalIndicators.formatNumber(item.ratio()!!, fractionDigits = 4)} · 档位${item.percentile()}%"
            } ?: "— · ${item.reason()}"
            rows.add("$label（${item.maxPoints()}分）" to value)
        }
        score.gradeBasis()
        score.scoreBasis()
    } else {
        rows.add("评分依据" to "未记录评分证据")
    }

    // TREND points use the segment-level wording, and other kinds use the stroke-level wording.
    val isCrossDialog = point.kind() == SegmentKind.TREND
    val typeName = when (point.divergenceKind()) {
        DivergenceKind.INTERNAL -> if (isCrossDialog) "走势内类背驰（同向段）" else "段内类背驰"
        DivergenceKind.CONSOLIDATION -> if (isCrossDialog) "线段中枢盘整背驰" else "笔中枢盘整背驰"
    }
    rows.add("判定口径" to typeName)

    rows.add("DIF 减弱" to if (point.difWeakened()) "是" else "否")

    rows.add("结构位置" to timeText(point.index()))
    rows.add("判定时间" to timeText(point.detectedIndex()))
    // Shows a placeholder until the point has a confirmed index.
    rows.add("确认时间" to (point.confirmedIndex()?.let { timeText(it) } ?: "尚未锁定"))

    return rows
}

private fun timeAt(shared: ChartSharedState, index: Int): String {
    // An index outside the loaded markets gives the placeholder instead of throwing.
    return shared.markets.getOrNull(index)?.time ?: "未记录"
}

private fun pointAt(shared: ChartSharedState, index: Int, price: Double): Offset {
    // Same index-to-x and price-to-y mapping as layoutLabels, so highlighted legs line up with the
    // labels.
    val x = index * shared.candleMetrics.spacing + shared.offset.x + shared.candleMetrics.candleWidth / 2
    val y = (shared.chartSize.height * shared.zoom.y *
        (1 - (price - shared.indexRange.minPrice) / shared.indexRange.priceMargin)).toFloat() + shared.offset.y
    return Offset(x, y)
}
