/*
 * Maps an index through transform applied to the list element at that position, the same as
 * IndexedListMapper.
 */
package app.chan.client.monitor

class IndexedListMapperAlt(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = transform(items[i])
}
