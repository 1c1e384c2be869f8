/*
 * One point on the equity curve: the account equity at a bar index and its time.
 */
package chan.kernel

data class KernelBacktestEquityPoint(
    val index: Int,
    val time: String,
    val equity: Double
)
