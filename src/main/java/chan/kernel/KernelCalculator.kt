package chan.kernel

import kotlin.math.abs

/**
 * Multi-level confirmation (interval nesting) of first-class points. The first level is the
 * operation level and each later one the next lower level. A 1B/1S of a level is confirmed by a
 * 1B/1S of the next lower level whose extreme bar lies inside the period of the upper point's
 * extreme bar, and that point must in turn be confirmed as deep as the scope asks.
 */
object KernelCalculator {
    /** [levelScope1] applies to 1B and [levelScope2] to 1S. */
    fun calculate(
        levels: List<TradePointConfirmationLevel>,
        primaryConfig: PrimaryChartConfig,
        secondaryConfig: SecondaryChartConfig,
        levelScope1: LevelScope,
        levelScope2: LevelScope,
    ): Chan {
        if (levels.isEmpty()) return Chan()
        val results = levels.mapIndexed { index, level ->
            ChanAnalyzer3.analyze(level.markets, if (index == 0) primaryConfig else lowerLevelConfig(primaryConfig), secondaryConfig)
        }
        return confirm(levels, results, levelScope1, levelScope2)
    }

    /** Lower levels always compute their first-class points, whatever the chart shows. */
    internal fun lowerLevelConfig(config: PrimaryChartConfig) = config.copy(buy1PointVisible = true, sell1PointVisible = true)

    /** The operation level's result with 1B/1S replaced by the confirmed ones. */
    internal fun confirm(
        levels: List<TradePointConfirmationLevel>,
        results: List<Chan>,
        levelScope1: LevelScope,
        levelScope2: LevelScope,
    ): Chan {
        val main = results.first()
        val buys = main.buyPoints1.mapNotNull { point ->
            val chain = chain(levels, results, levelScope1, point.toPoint(), 0) { it.buyPoints1.map { p -> p.toPoint() } } ?: return@mapNotNull null
            point.copy(
                confirmationLevelId = levels[chain.size].levelId,
                confirmationScope = levelScope1,
                signalId = "${point.signalId}|${levelScope1.name}",
                basis = point.basis?.copy(confirmations = chain),
            )
        }
        val sells = main.sellPoints1.mapNotNull { point ->
            val chain = chain(levels, results, levelScope2, point.toPoint(), 0) { it.sellPoints1.map { p -> p.toPoint() } } ?: return@mapNotNull null
            point.copy(
                confirmationLevelId = levels[chain.size].levelId,
                confirmationScope = levelScope2,
                signalId = "${point.signalId}|${levelScope2.name}",
                basis = point.basis?.copy(confirmations = chain),
            )
        }
        return main.copy(buyPoints1 = buys, sellPoints1 = sells)
    }

    private data class Point(
        val index: Int,
        val source: TradePointSource,
        val price: Double?,
        val actionableAtTime: String?,
        val actionablePrice: Double?,
        val basis: TradePointBasis?,
    )

    // The extreme price is the end of the leaving line, the last movement of a first-class basis.
    private fun BuyPoint.toPoint() = Point(index, source, basis?.movements?.lastOrNull()?.endPrice, actionableAtTime, actionablePrice, basis)
    private fun SellPoint.toPoint() = Point(index, source, basis?.movements?.lastOrNull()?.endPrice, actionableAtTime, actionablePrice, basis)

    /** Levels below [level] that a point must be confirmed on. */
    private fun depth(scope: LevelScope, levelCount: Int) = minOf(
        levelCount - 1,
        when (scope) {
            LevelScope.CURRENT_LEVEL -> 0
            LevelScope.CURRENT_AND_LOWER_LEVEL -> 1
            LevelScope.ALL_LEVELS -> levelCount - 1
        },
    )

    /**
     * The confirmations of [point] on [level] from the next lower level down to the scope's depth,
     * nearest first; empty when none are needed and null when the point is not confirmed.
     */
    private fun chain(
        levels: List<TradePointConfirmationLevel>,
        results: List<Chan>,
        scope: LevelScope,
        point: Point,
        level: Int,
        points: (Chan) -> List<Point>,
    ): List<TradePointConfirmationBasis>? {
        if (level >= depth(scope, levels.size)) return emptyList()
        val bars = levels[level].markets
        val lowerBars = levels[level + 1].markets
        val end = periodEnd(bars[point.index].time)
        val start = bars.getOrNull(point.index - 1)?.let { periodEnd(it.time) }
        for (candidate in points(results[level + 1])) {
            val time = lowerBars.getOrNull(candidate.index)?.time ?: continue
            val moment = periodStart(time)
            if (moment > end || (start != null && moment <= start)) continue
            val rest = chain(levels, results, scope, candidate, level + 1, points) ?: continue
            val ratio = if (point.price != null && candidate.price != null && point.price != 0.0) abs(candidate.price - point.price) / abs(point.price) else null
            return listOf(
                TradePointConfirmationBasis(
                    levelId = levels[level + 1].levelId,
                    source = candidate.source,
                    structuralTime = time,
                    actionableTime = candidate.actionableAtTime ?: time,
                    actionablePrice = candidate.actionablePrice ?: lowerBars[candidate.index].close,
                    basis = candidate.basis,
                    maxExtremeDifferenceRatio = (listOfNotNull(ratio) + rest.mapNotNull { it.maxExtremeDifferenceRatio }).maxOrNull(),
                ),
            ) + rest
        }
        return null
    }

    // A date-only time stands for its whole day: it ends at 23:59:59 and starts at 00:00:00.
    private fun periodEnd(time: String) = if (time.length == 10) "$time 23:59:59" else time
    private fun periodStart(time: String) = if (time.length == 10) "$time 00:00:00" else time
}
