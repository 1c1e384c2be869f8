/*
 * Value record pairing a level and source with structural and actionable times, a price, a
 * nullable basis and an optional ratio.
 */
package chan.kernel

data class TradePointConfirmationBasis(
    val levelId: String,
    val source: TradePointSource,
    val structuralTime: String,
    val actionableTime: String,
    val actionablePrice: Double,
    val basis: TradePointBasis?,
    val maxExtremeDifferenceRatio: Double? = null
)
