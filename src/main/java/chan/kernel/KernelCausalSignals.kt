/*
 * Groups buy and sell signals by index with trade point snapshots; visible only in this file.
 */
package chan.kernel

private data class KernelCausalSignals(
    val buySignalsByIndex: Map<Int, List<KernelBacktestSignal>>,
    val sellSignalsByIndex: Map<Int, List<KernelBacktestSignal>>,
    val tradePointSnapshots: List<KernelBacktestTradePointSnapshot>,
)
