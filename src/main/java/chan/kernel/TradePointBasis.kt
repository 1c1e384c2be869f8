package chan.kernel

/**
 * 买卖点的背驰依据。
 */
data class TradePointBasis(
    val pivot: TradePointPivotBasis,
    val movements: List<TradePointMovementBasis>,
    val comparedAmplitude: Double? = null,
    val currentAmplitude: Double? = null,
    val comparedMacdArea: Double? = null,
    val currentMacdArea: Double? = null,
    val confirmations: List<TradePointConfirmationBasis> = emptyList(),
)
