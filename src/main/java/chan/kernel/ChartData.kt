package chan.kernel

/**
 * The incremental form of [KernelCalculator]: the per-level results come from the level buffers,
 * and the confirmation is redone only when a level, the scopes or the configs changed.
 */
class ChartData {
    private var key: List<Any?>? = null
    private var last: Chan? = null

    fun calculate(
        levels: List<TradePointConfirmationLevel>,
        incrementalResults: List<Chan>,
        primaryConfig: PrimaryChartConfig,
        secondaryConfig: SecondaryChartConfig,
        levelScope1: LevelScope,
        levelScope2: LevelScope,
        affectedTimes: List<String?>,
    ): Chan {
        if (levels.isEmpty()) return Chan()
        val nextKey = listOf(levels.map { it.levelId }, primaryConfig, secondaryConfig, levelScope1, levelScope2)
        val cached = last
        // A null affected time means that level did not change since the previous call.
        if (cached != null && nextKey == key && affectedTimes.all { it == null }) return cached
        return KernelCalculator.confirm(levels, incrementalResults, levelScope1, levelScope2).also {
            key = nextKey
            last = it
        }
    }

    fun clear() {
        key = null
        last = null
    }
}
