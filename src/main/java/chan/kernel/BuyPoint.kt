/*
 * Holds one buy point as immutable values: its index, pivot index, divergence indicator types,
 * finished flag, and optional confirmation and actionability details.
 */
package chan.kernel

/**
 * Only index, pivotIndex and finished lack defaults; omitted nullable fields stay null, source
 * defaults to PEN and scope to CURRENT_LEVEL.
 */
data class BuyPoint(
    val index: Int,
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
    val basis: TradePointBasis? = null
)
