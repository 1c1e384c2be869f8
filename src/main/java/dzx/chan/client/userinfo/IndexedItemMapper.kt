/*
 * Function object that maps an index to transform(index, items[index]); the index must lie within
 * items.
 */
package dzx.chan.client.userinfo

internal class IndexedItemMapper(
    private val transform: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    fun mapItem(index: Int): Any? {
        return transform(
            index,
            items[index],
        )
    }

    override fun invoke(index: Int): Any? {
        return mapItem(index)
    }
}
