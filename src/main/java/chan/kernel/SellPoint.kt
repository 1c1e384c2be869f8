package chan.kernel

/**
 * 卖点
 */
data class SellPoint(
    val index: Int,
    /**
     * 中枢
     */
    val pivotIndex: Int,
    val divergenceTypes: List<IndicatorType> = emptyList(),
    val finished: Boolean,
    val source: TradePointSource = TradePointSource.PEN,
    val confirmedAtIndex: Int? = null,
    val actionableAtIndex: Int? = null,
    val actionableAtTime: String? = null,
    val actionablePrice: Double? = null,
    val confirmationLevelId: String? = null,
    val confirmationScope: LevelScope = LevelScope.CURRENT_LEVEL,
    val signalId: String? = null,
    val basis: TradePointBasis? = null,
)
