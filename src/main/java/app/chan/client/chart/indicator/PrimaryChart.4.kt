package app.chan.client.chart.indicator

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import dzx.chan.client.chart.draw.dpToPx
import dzx.chan.client.chart.indicator.boll.BOLLIndicatorConfig
import app.chan.client.chart.model.BollData
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.MAConfig

/**
 * Draws one polyline per visible MA config. Each config's values are read by bar index, so list
 * position i belongs to markets[i].
 */
private fun DrawScope.drawMaLines(
    chart: ChartSharedState,
    dataBuilder: (MAConfig) -> List<Double>,
    configs: List<MAConfig>
) {
    if (configs.isEmpty()) return

    val markets = chart.markets
    val range = chart.indexRange
    val priceMargin = range.priceMargin
    // Guards the division below; a zero or negative price span would give infinite or flipped y
    // values.
    if (priceMargin <= 0.0) return

    val chartSize = chart.currentChartSize
    val zoom = chart.currentZoom
    val mainTopOffset = chart.mainTopOffset
    // This is the pixel height of the full minPrice..minPrice+priceMargin span at the current
    // vertical zoom.
    val yScale = chartSize.height * zoom.height

    val halfBarWidth = chart.baseLineSizeType.barWidth / 2f
    val barWidth = chart.baseLineSizeType.barWidth.toFloat()
    val barStepPx = chart.baseLineSizeType.barStep
    val gridStep = chart.gridStep
    val minPrice = range.minPrice

    // One Path is reused for every config and reset after each one, so lines never carry points
    // from a previous config.
    val path = Path()

    for (config in configs) {
        if (!config.visible || config.period <= 0) continue

        val maPrices = dataBuilder(config)
        if (maPrices.isEmpty()) continue

        // Points sit at bar centres: bar i is drawn at mainTopOffset.x + barWidth/2 + i * barStep.
        val baseX = mainTopOffset.x + halfBarWidth
        val lineWidth = config.lineWidth.dpToPx()
        var started = false

        for (i in range.first until range.last) {
            // Skip bars before the first full MA period
            if (i >= markets.size || i < config.period - 1) continue
            // A positive gridStep keeps only every gridStep-th bar. A value of 0 or less keeps
            // every bar.
            if (gridStep > 0 && i % gridStep != 0) continue

            val x = baseX + i * barStepPx

            // Bars whose span lies fully outside the canvas are dropped. Any bar partly on screen
            // is kept.
            if (x + barWidth < 0f || x > size.width) continue

            val price = maPrices[i]
            // Higher prices map closer to the top of the chart area
            val norm = (price - minPrice) / priceMargin
            val y = (yScale * (1 - norm)).toFloat() + mainTopOffset.y

            // The first drawn point starts the path, so the line does not join up from the path
            // origin.
            if (!started) {
                path.moveTo(x, y)
                started = true
            } else {
                path.lineTo(x, y)
            }
        }

        if (!path.isEmpty) {
            drawPath(
                path = path,
                color = config.color,
                style = Stroke(width = lineWidth)
            )
        }
        path.reset()
    }
}

/**
 * Same as drawMaLines, but bars are limited by the length of the MA list instead of by the period
 * warm-up.
 */
private fun DrawScope.drawMaLinesClamped(
    chart: ChartSharedState,
    dataBuilder: (MAConfig) -> List<Double>,
    configs: List<MAConfig>
) {
    if (configs.isEmpty()) return

    val markets = chart.markets
    val range = chart.indexRange
    val priceMargin = range.priceMargin
    if (priceMargin <= 0.0) return

    val chartSize = chart.currentChartSize
    val zoom = chart.currentZoom
    val mainTopOffset = chart.mainTopOffset
    val yScale = chartSize.height * zoom.height

    val halfBarWidth = chart.baseLineSizeType.barWidth / 2f
    val barWidth = chart.baseLineSizeType.barWidth.toFloat()
    val barStepPx = chart.baseLineSizeType.barStep
    val gridStep = chart.gridStep
    val minPrice = range.minPrice

    val path = Path()

    for (config in configs) {
        if (!config.visible || config.period <= 0) continue

        val maPrices = dataBuilder(config)
        if (maPrices.isEmpty()) continue

        val baseX = mainTopOffset.x + halfBarWidth
        val lineWidth = config.lineWidth.dpToPx()
        var started = false

        for (i in range.first until range.last) {
            // Skip bars past the end of the MA data
            if (i >= markets.size || i >= maPrices.size) continue
            if (gridStep > 0 && i % gridStep != 0) continue

            val x = baseX + i * barStepPx

            if (x + barWidth < 0f || x > size.width) continue

            val price = maPrices[i]
            // Higher prices map closer to the top of the chart area
            val norm = (price - minPrice) / priceMargin
            val y = (yScale * (1 - norm)).toFloat() + mainTopOffset.y

            if (!started) {
                path.moveTo(x, y)
                started = true
            } else {
                path.lineTo(x, y)
            }
        }

        if (!path.isEmpty) {
            drawPath(
                path = path,
                color = config.color,
                style = Stroke(width = lineWidth)
            )
        }
        path.reset()
    }
}

/**
 * Draws the upper, middle and lower bands with the same geometry. Each band uses its own
 * visibility, colour and width.
 */
private fun DrawScope.drawBollBands(
    chart: ChartSharedState,
    bollDataBuilder: (BOLLIndicatorConfig) -> List<BollData>,
    config: BOLLIndicatorConfig,
) {
    if (config.period <= 0) return

    val markets = chart.markets
    val bars = bollDataBuilder(config)

    val range = chart.indexRange
    val priceMargin = range.priceMargin
    if (markets.isEmpty() || bars.isEmpty() || priceMargin <= 0.0) return

    val chartSize = chart.currentChartSize
    val zoom = chart.currentZoom
    val topOffset = chart.mainTopOffset
    val yScale = chartSize.height * zoom.height

    val halfStep = chart.baseLineSizeType.barWidth / 2f
    val barWidth = chart.baseLineSizeType.barWidth.toFloat()
    val barStep = chart.baseLineSizeType.barStep
    val gridStep = chart.gridStep
    val minPrice = range.minPrice

    drawIndicatorLine(
        startX = topOffset.x, halfBarWidth = halfStep, range = range, config = config,
        bars = bars, markets = markets, gridStep = gridStep,
        barStep = barStep, barWidth = barWidth, minPrice = minPrice,
        priceMargin = priceMargin, yScale = yScale, bottomOffset = topOffset.y,
        visible = config.upperVisible, color = config.upperLineColor,
        width = config.upperLineWidth,
        valueOf = { it.getBollUpper() }
    )
    drawIndicatorLine(
        startX = topOffset.x, halfBarWidth = halfStep, range = range, config = config,
        bars = bars, markets = markets, gridStep = gridStep,
        barStep = barStep, barWidth = barWidth, minPrice = minPrice,
        priceMargin = priceMargin, yScale = yScale, bottomOffset = topOffset.y,
        visible = config.middleVisible, color = config.middleLineColor,
        width = config.middleLineWidth,
        valueOf = { it.getBollMiddle() }
    )
    drawIndicatorLine(
        startX = topOffset.x, halfBarWidth = halfStep, range = range, config = config,
        bars = bars, markets = markets, gridStep = gridStep,
        barStep = barStep, barWidth = barWidth, minPrice = minPrice,
        priceMargin = priceMargin, yScale = yScale, bottomOffset = topOffset.y,
        visible = config.lowerVisible, color = config.lowerLineColor,
        width = config.lowerLineWidth,
        valueOf = { it.getBollLower() }
    )
}
