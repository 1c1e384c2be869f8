/*
 * Maps a list position to transform applied to that item; an out-of-range index throws from the
 * lookup.
 */
package dzx.chan.client.screen.favorite

class IndexedItemMapper(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = itemAt(index)

    private fun itemAt(index: Int): Any? = transform(items[index])
}
