/*
 * Describes one trade point and where it becomes actionable; confirmedAtIndex, confirmationLevelId
 * and signalId may be null.
 */
package chan.kernel

data class KernelBacktestTradePointSnapshot(
    val type: String,
    val structuralIndex: Int,
    val pivotIndex: Int,
    val divergenceTypes: List<String>,
    val finished: Boolean,
    val source: String,
    val confirmedAtIndex: Int?,
    val actionableAtIndex: Int,
    val actionableAtTime: String,
    val actionablePrice: Double,
    val confirmationLevelId: String?,
    val confirmationScope: LevelScope,
    val signalId: String?,
)
