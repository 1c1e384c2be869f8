/*
 * Adapts a preset list and a transform into an index-to-value function.
 */
package chan.client.chart

internal class ListItemMapper(
    private val transform: (ChartConfigPreset?) -> Any?,
    private val items: List<ChartConfigPreset?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = transform(items[index])
}
