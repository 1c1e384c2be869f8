/*
 * Maps an Int index to the transformed list item; invoke and getItem return the same result.
 */
package dzx.chan.client.screen.favorite

class IndexedListMapper(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    fun getItem(index: Int): Any? = transform(items[index])

    override fun invoke(p1: Int): Any? = getItem(p1)
}
