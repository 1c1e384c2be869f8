/*
 * Turns a numeric index into the mapper's result for that list element.
 */
package app.chan.client.monitor

internal class ListItemMapper(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    fun getItem(index: Int): Any? = mapper(items[index])

    override fun invoke(index: Any?): Any? {
        // Any non-Number argument throws ClassCastException here.
        index as Number
        return getItem(index.toInt())
    }
}
