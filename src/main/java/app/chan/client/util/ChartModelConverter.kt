/*
 * Bridges the client chart model and the chan.kernel analysis library in both directions. The two
 * build functions run the kernel directly when no ChartCalculator is supplied and the primary
 * config asks for the FULL engine. Otherwise they hand the work to a ChartCalculator. On the
 * kernel path, client bars are copied into kernel bars, the toKernel* extensions translate the
 * configs, toChartModel turns the kernel result back into client types, and each bar's
 * chanMarketData is written back into the caller's MarketData objects. Enum values cross the
 * boundary by matching constant names, so both sides must keep identical names.
 */
package app.chan.client.util

import app.chan.client.chart.model.BuyPoint
import app.chan.client.chart.model.Chan
import app.chan.client.chart.model.ChanMarketData
import app.chan.client.chart.model.MarketData
import app.chan.client.chart.model.Pen
import app.chan.client.chart.model.Pivot
import app.chan.client.chart.model.Segment
import app.chan.client.chart.model.SellPoint
import app.chan.client.chart.model.ChartElementKind
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import dzx.chan.client.enum.MarketDirection
import dzx.chan.client.chart.enum.ChanCalculationEngine
import dzx.chan.client.chart.enum.DivergenceConfirmationScope
import dzx.chan.client.chart.enum.DivergenceType
import chan.kernel.ChanAnalyzer3
import chan.kernel.KernelCalculator
import chan.kernel.ChanMarketData2
import chan.kernel.MACDIndicatorConfig as KernelMacdConfig
import chan.kernel.PenConfig as KernelPenConfig
import chan.kernel.PenPivotConfig2
import chan.kernel.PrimaryChartConfig as KernelPrimaryConfig
import chan.kernel.SecondaryChartConfig as KernelSecondaryConfig
import chan.kernel.SegmentConfig2
import chan.kernel.SegmentPivotConfig as KernelSegmentPivotConfig
import chan.kernel.SegmentDivergenceConfig2
import chan.kernel.FibonacciIndicatorConfig as KernelFibonacciConfig
import chan.kernel.ElementType
import chan.kernel.StrokeMode
import chan.kernel.Algorithm
import chan.kernel.LevelScope
import chan.kernel.Direction
import chan.kernel.TradePointConfirmationLevel
import chan.kernel.TradePointSource

/**
 * 根据行情数据计算并生成客户端内部的图表模型。
 */
fun buildChart(
    data: List<MarketData>,
    primaryConfig: PrimaryChartConfig,
    secondaryConfig: SecondaryChartConfig,
    calculator: ChartCalculator? = null,
    symbol: String = "single",
    changes: Map<String, ChanMarketChange> = emptyMap(),
): Chan = if (calculator == null && primaryConfig.calculationEngine == ChanCalculationEngine.FULL) {
    // Each client bar becomes a kernel bar with the same time and values; an existing
    // chanMarketData is copied field by field into ChanMarketData2, and a null one stays null.
    // inputs keeps the order and size of data, which the write-back below relies on.
    val inputs = data.map { item ->
        chan.kernel.MarketData(
            time = item.time,
            values = item.values,
            chanMarketData = item.chanMarketData?.let { source ->
                ChanMarketData2(
                    high = source.high,
                    low = source.low,
                    isValid = source.isValid,
                    startSourceIndex = source.startSourceIndex,
                    endSourceIndex = source.endSourceIndex,
                    highSourceIndex = source.highSourceIndex,
                    lowSourceIndex = source.lowSourceIndex,
                )
            },
        )
    }
    // Runs the kernel over this single series with both configs translated; trendVisible in the
    // kernel config carries trend.visible.
    val chan = ChanAnalyzer3.analyze(
        data = inputs,
        primaryConfig = primaryConfig.toKernelPrimaryConfig(),
        secondaryConfig = secondaryConfig.toKernelSecondaryConfig(),
    )
    // Mutates the caller's MarketData items: each data[index] receives a new ChanMarketData copied
    // from the kernel input at the same index after analysis, and a null there clears the caller's
    // field. Because inputs was built by map, inputs[3] always came from data[3], so positions
    // line up.
    inputs.forEachIndexed { index, model ->
        data[index].chanMarketData = model.chanMarketData?.let { chan_market_data ->
            ChanMarketData(
                high = chan_market_data.high,
                low = chan_market_data.low,
                isValid = chan_market_data.isValid,
                startSourceIndex = chan_market_data.startSourceIndex,
                endSourceIndex = chan_market_data.endSourceIndex,
                highSourceIndex = chan_market_data.highSourceIndex,
                lowSourceIndex = chan_market_data.lowSourceIndex,
            )
        }
    }
    // Trends are kept in the returned model only when trend.visible is true.
    chan.toChartModel(primaryConfig.trend.visible)
} else {
    // Without a supplied calculator, a new ChartCalculator is created on every call that reaches
    // this branch.
    val effectiveCalculator = calculator ?: ChartCalculator()
    // The single series is passed as one level named "main" and calculated as a full, not
    // incremental, update; symbol is the key and changes go through unchanged as appendIndices.
    effectiveCalculator.calculate(
        key = symbol,
        list = listOf("main" to data),
        config = primaryConfig,
        secondaryConfig = secondaryConfig,
        isIncrementalUpdate = false,
        appendIndices = changes,
    )
}

/**
 * 根据多个级别的行情数据计算并生成客户端内部的图表模型。
 */
fun buildDivergenceChart(
    levels: List<Pair<String, List<MarketData>>>,
    primaryConfig: PrimaryChartConfig,
    secondaryConfig: SecondaryChartConfig,
    buyScope: DivergenceConfirmationScope,
    sellScope: DivergenceConfirmationScope,
    calculator: ChartCalculator? = null,
    symbol: String = "multi",
    changes: Map<String, ChanMarketChange> = emptyMap(),
): Chan = if (calculator == null && primaryConfig.calculationEngine == ChanCalculationEngine.FULL) {
    // An empty levels list returns an empty Chan() before any kernel work. Otherwise the first
    // pair is the level whose bars receive the write-back below.
    val operation = levels.firstOrNull() ?: return Chan()
    // Every level keeps its id and has its bars converted the same way as in buildChart, in the
    // same order, so levelInputs.first() corresponds to operation.
    val levelInputs = levels.map { (levelId, data) ->
        TradePointConfirmationLevel(
            levelId,
            data.map { item ->
                chan.kernel.MarketData(
                    time = item.time,
                    values = item.values,
                    chanMarketData = item.chanMarketData?.let { source ->
                        ChanMarketData2(
                            high = source.high,
                            low = source.low,
                            isValid = source.isValid,
                            startSourceIndex = source.startSourceIndex,
                            endSourceIndex = source.endSourceIndex,
                            highSourceIndex = source.highSourceIndex,
                            lowSourceIndex = source.lowSourceIndex,
                        )
                    },
                )
            },
        )
    }
    // The two scopes are mapped by name onto LevelScope: buyScope becomes levelScope1 and
    // sellScope becomes levelScope2. A scope name with no matching LevelScope constant makes
    // valueOf throw IllegalArgumentException.
    val chan = KernelCalculator.calculate(
        levels = levelInputs,
        primaryConfig = primaryConfig.toKernelPrimaryConfig(),
        secondaryConfig = secondaryConfig.toKernelSecondaryConfig(),
        levelScope1 = LevelScope.valueOf(buyScope.name),
        levelScope2 = LevelScope.valueOf(sellScope.name),
    )
    // Only the first level's bars get chanMarketData written back; this function leaves the
    // MarketData objects of the other levels untouched.
    levelInputs.first().markets.forEachIndexed { index, model ->
        operation.second[index].chanMarketData = model.chanMarketData?.let { chan_market_data ->
            ChanMarketData(
                high = chan_market_data.high,
                low = chan_market_data.low,
                isValid = chan_market_data.isValid,
                startSourceIndex = chan_market_data.startSourceIndex,
                endSourceIndex = chan_market_data.endSourceIndex,
                highSourceIndex = chan_market_data.highSourceIndex,
                lowSourceIndex = chan_market_data.lowSourceIndex,
            )
        }
    }
    chan.toChartModel(primaryConfig.trend.visible)
} else {
    val effectiveCalculator = calculator ?: ChartCalculator()
    // Unlike buildChart, this branch passes isIncrementalUpdate = true and hands over the whole
    // levels list. sellScope goes in as divergenceConfirmationScope and buyScope as
    // buy1DivergenceConfirmationScope.
    effectiveCalculator.calculate(
        key = symbol,
        list = levels,
        config = primaryConfig,
        secondaryConfig = secondaryConfig,
        divergenceConfirmationScope = sellScope,
        buy1DivergenceConfirmationScope = buyScope,
        isIncrementalUpdate = true,
        appendIndices = changes,
    )
}

/**
 * Translates the client primary config into the kernel's, field by field. Enum settings (pen type,
 * segment algorithm, Fibonacci element type) are converted by constant name, and valueOf throws
 * IllegalArgumentException if a name has no kernel counterpart. For example, segment.visible =
 * false with trend.visible = true still gives the kernel segment visible = true. Top and bottom
 * segment divergence settings are copied into two separate SegmentDivergenceConfig2 instances of
 * the same shape.
 */
fun PrimaryChartConfig.toKernelPrimaryConfig(): KernelPrimaryConfig {
    return KernelPrimaryConfig(
        pen = KernelPenConfig(
            visible = pen.visible,
            penType = StrokeMode.valueOf(pen.penType.name),
            standardized = pen.standardized,
            spaceDamageEnabled = pen.spaceDamageEnabled,
            spaceDamageRate = pen.spaceDamageRate,
        ),
        segment = SegmentConfig2(
            // Segments must also be computed whenever trends are visible.
            visible = segment.visible || trend.visible,
            algorithm = Algorithm.valueOf(segment.algorithm.name),
            standardized = segment.standardized,
            spaceDamageEnabled = segment.spaceDamageEnabled,
            spaceDamageRate = segment.spaceDamageRate,
        ),
        penPivot = PenPivotConfig2(
            visible = penPivot.visible,
            timeValidityEnabled = penPivot.timeValidityEnabled,
            allLineOverlap = penPivot.allLineOverlap,
            enterLeaveSameDirection = penPivot.enterLeaveSameDirection,
            segmentBoundedSameDirection = penPivot.segmentBoundedSameDirection,
        ),
        segmentPivot = KernelSegmentPivotConfig(
            visible = segmentPivot.visible,
            timeValidityEnabled = segmentPivot.timeValidityEnabled,
            allLineOverlap = segmentPivot.allLineOverlap,
            enterLeaveSameDirection = segmentPivot.enterLeaveSameDirection,
            allowAcrossTrends = segmentPivot.allowAcrossTrends,
        ),
        buy1PointVisible = buy1PointVisible,
        buy2PointVisible = buy2PointVisible,
        buy3PointVisible = buy3PointVisible,
        sell1PointVisible = sell1PointVisible,
        sell2PointVisible = sell2PointVisible,
        sell3PointVisible = sell3PointVisible,
        fibonacciVisible = fibonacciVisible,
        fibonacciIndicatorConfig = KernelFibonacciConfig(
            elementType = ElementType.valueOf(fibonacciIndicatorConfig.elementType.name),
        ),
        segmentTopDivergence = SegmentDivergenceConfig2(
            visible = segmentTopDivergence.visible,
            showCandidates = segmentTopDivergence.showCandidates,
            areaRatio = segmentTopDivergence.areaRatio,
            requireDif = segmentTopDivergence.requireDif,
        ),
        segmentBottomDivergence = SegmentDivergenceConfig2(
            visible = segmentBottomDivergence.visible,
            showCandidates = segmentBottomDivergence.showCandidates,
            areaRatio = segmentBottomDivergence.areaRatio,
            requireDif = segmentBottomDivergence.requireDif,
        ),
        trendVisible = trend.visible,
    )
}

/**
 * Only the three MACD periods are carried into the kernel's secondary config.
 */
fun SecondaryChartConfig.toKernelSecondaryConfig(): KernelSecondaryConfig {
    return KernelSecondaryConfig(
        macdIndicatorConfig = KernelMacdConfig(
            difPeriod = macdIndicatorConfig.difPeriod,
            deaPeriod = macdIndicatorConfig.deaPeriod,
            macdPeriod = macdIndicatorConfig.macdPeriod,
        ),
    )
}

/**
 * Converts the kernel result eagerly: every list is mapped element by element into new client
 * objects at call time. segmentDivergences and trendDivergences are passed through as they are,
 * and trends becomes empty when includeTrends is false. Buy points go through toChartDivergence
 * and sell points through toChartSegmentDivergence.
 */
fun chan.kernel.Chan.toChartModel(includeTrends: Boolean): Chan {
    return Chan(
        pens = pens.map { it.toChartStroke() },
        penPivots = penPivots.map { it.toChartPivot() },
        segments = segments.map { it.toChartSegment() },
        segmentPivots = segmentPivots.map { it.toChartPivot() },
        segmentDivergences = segmentDivergences,
        trends = if (includeTrends) trends else emptyList(),
        buyPoints1 = buyPoints1.map { it.toChartDivergence() },
        buyPoints2 = buyPoints2.map { it.toChartDivergence() },
        buyPoints3 = buyPoints3.map { it.toChartDivergence() },
        sellPoints1 = sellPoints1.map { it.toChartSegmentDivergence() },
        sellPoints2 = sellPoints2.map { it.toChartSegmentDivergence() },
        sellPoints3 = sellPoints3.map { it.toChartSegmentDivergence() },
        trendDivergences = trendDivergences,
    )
}

/**
 * 与 toChartModel 相同，但各列表以 MappedList 包装转换。
 */
fun chan.kernel.Chan.toLazyChartModel(includeTrends: Boolean): Chan {
    // Uses the same per-element conversions as toChartModel but hands each source list and lambda
    // to MappedList. The integer argument is shared by lists of the same kind: 1 for both pivot
    // lists, 3 for all three buy-point lists and 4 for all three sell-point lists.
    // segmentDivergences, trendDivergences and the includeTrends rule work exactly as in
    // toChartModel.
    return Chan(
        pens = MappedList(pens, 0) { it.toChartStroke() },
        penPivots = MappedList(penPivots, 1) { it.toChartPivot() },
        segments = MappedList(segments, 2) { it.toChartSegment() },
        segmentPivots = MappedList(segmentPivots, 1) { it.toChartPivot() },
        segmentDivergences = segmentDivergences,
        trends = if (includeTrends) trends else emptyList(),
        buyPoints1 = MappedList(buyPoints1, 3) { it.toChartDivergence() },
        buyPoints2 = MappedList(buyPoints2, 3) { it.toChartDivergence() },
        buyPoints3 = MappedList(buyPoints3, 3) { it.toChartDivergence() },
        sellPoints1 = MappedList(sellPoints1, 4) { it.toChartSegmentDivergence() },
        sellPoints2 = MappedList(sellPoints2, 4) { it.toChartSegmentDivergence() },
        sellPoints3 = MappedList(sellPoints3, 4) { it.toChartSegmentDivergence() },
        trendDivergences = trendDivergences,
    )
}

/**
 * Copies a kernel pen one-to-one, including its index range, prices and confirmation and finish
 * indices; only direction is translated, by name.
 */
private fun chan.kernel.Pen.toChartStroke(): Pen {
    return Pen(
        startIndex = startIndex,
        startPrice = startPrice,
        endIndex = endIndex,
        endPrice = endPrice,
        penIndex = penIndex,
        direction = direction.toMarketDirection(),
        confirmed = confirmed,
        finished = finished,
        confirmedAtIndex = confirmedAtIndex,
        finishedAtIndex = finishedAtIndex,
    )
}

/**
 * Same one-to-one copy for a segment, which also keeps the range of pen indices it spans.
 */
private fun chan.kernel.Segment2.toChartSegment(): Segment {
    return Segment(
        startIndex = startIndex,
        startPrice = startPrice,
        endIndex = endIndex,
        endPrice = endPrice,
        startPenIndex = startPenIndex,
        endPenIndex = endPenIndex,
        direction = direction.toMarketDirection(),
        confirmed = confirmed,
        finished = finished,
        confirmedAtIndex = confirmedAtIndex,
        finishedAtIndex = finishedAtIndex,
    )
}

/**
 * Recurses into children, so nested pivots are converted to the full depth the kernel provides;
 * enter and leave directions are each translated by name.
 */
private fun chan.kernel.Pivot.toChartPivot(): Pivot {
    return Pivot(
        startIndex = startIndex,
        endIndex = endIndex,
        startLineIndex = startLineIndex,
        endLineIndex = endLineIndex,
        high = high,
        low = low,
        max = max,
        min = min,
        enterDirection = enterDirection.toMarketDirection(),
        leaveDirection = leaveDirection.toMarketDirection(),
        children = children.map { it.toChartPivot() },
        ownerTrendStartIndex = ownerTrendStartIndex,
        crossesTrendBoundary = crossesTrendBoundary,
        ownershipKnownAtIndex = ownershipKnownAtIndex,
        finished = finished,
        confirmedAtIndex = confirmedAtIndex,
    )
}

/**
 * Each divergence type, the source and the confirmation scope are converted by constant name. The
 * remaining fields, including basis and signalId, are copied as they are.
 */
private fun chan.kernel.BuyPoint.toChartDivergence(): BuyPoint {
    return BuyPoint(
        index = index,
        pivotIndex = pivotIndex,
        divergenceTypes = divergenceTypes.map { DivergenceType.valueOf(it.name) },
        finished = finished,
        source = source.toTrendType(),
        confirmedAtIndex = confirmedAtIndex,
        actionableAtIndex = actionableAtIndex,
        actionableAtTime = actionableAtTime,
        actionablePrice = actionablePrice,
        confirmationLevelId = confirmationLevelId,
        confirmationScope = DivergenceConfirmationScope.valueOf(confirmationScope.name),
        signalId = signalId,
        basis = basis,
    )
}

/**
 * Mirrors toChartDivergence for sell points, with the same field mapping and name-based enum
 * conversions.
 */
private fun chan.kernel.SellPoint.toChartSegmentDivergence(): SellPoint {
    return SellPoint(
        index = index,
        pivotIndex = pivotIndex,
        divergenceTypes = divergenceTypes.map { DivergenceType.valueOf(it.name) },
        finished = finished,
        source = source.toTrendType(),
        confirmedAtIndex = confirmedAtIndex,
        actionableAtIndex = actionableAtIndex,
        actionableAtTime = actionableAtTime,
        actionablePrice = actionablePrice,
        confirmationLevelId = confirmationLevelId,
        confirmationScope = DivergenceConfirmationScope.valueOf(confirmationScope.name),
        signalId = signalId,
        basis = basis,
    )
}

/**
 * valueOf(name) requires MarketDirection to declare a constant with exactly the kernel's name;
 * otherwise it throws IllegalArgumentException.
 */
private fun Direction.toMarketDirection(): MarketDirection {
    return MarketDirection.valueOf(name)
}

/**
 * Maps a kernel trade point source to ChartElementKind by constant name, with the same requirement
 * and exception as toMarketDirection.
 */
private fun TradePointSource.toTrendType(): ChartElementKind {
    return ChartElementKind.valueOf(name)
}
