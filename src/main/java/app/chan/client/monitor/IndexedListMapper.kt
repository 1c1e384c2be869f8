/*
 * Maps an index to the result of transform applied to the list element at that index; an index
 * outside items throws.
 */
package app.chan.client.monitor

class IndexedListMapper(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = transform(items[i])
}
