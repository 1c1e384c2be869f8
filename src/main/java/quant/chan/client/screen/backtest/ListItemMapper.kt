/*
 * Adapts a list and a per-item transform into an index lookup function.
 */
package quant.chan.client.screen.backtest

internal class ListItemMapper(
    private val transform: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = transform(items[index])
}
