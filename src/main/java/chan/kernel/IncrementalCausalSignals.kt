/*
 * Bundles buy and sell signals keyed by index together with the list of trade-point snapshots.
 */
package chan.kernel

internal data class IncrementalCausalSignals(
    val buySignalsByIndex: Map<Int, List<KernelBacktestSignal>>,
    val sellSignalsByIndex: Map<Int, List<KernelBacktestSignal>>,
    val tradePointSnapshots: List<KernelBacktestTradePointSnapshot>
)
