/*
 * Same index lookup as ListItemMapper; the transform gets only the item, not its index.
 */
package quant.chan.client.screen.backtest

internal class ListItemMapperIndexed(
    private val transform: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = transform(items[index])
}
