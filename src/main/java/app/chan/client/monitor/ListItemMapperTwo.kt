/*
 * Applies the mapper to the list element at a numeric index, acting as a function.
 */
package app.chan.client.monitor

internal class ListItemMapperTwo(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    fun getItem(index: Int): Any? = mapper(items[index])

    override fun invoke(index: Any?): Any? {
        // A non-Number argument fails this cast with ClassCastException.
        index as Number
        return getItem(index.toInt())
    }
}
