/*
 * A labelled trade signal at a bar index, with its source and capital ratio; the price, time and
 * id fields default to null.
 */
package chan.kernel

data class KernelBacktestSignal(
    val index: Int,
    val label: String,
    val source: TradePointSource,
    val capitalRatio: Double,
    val actionablePrice: Double? = null,
    val actionableAtTime: String? = null,
    val signalId: String? = null
)
