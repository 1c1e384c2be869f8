/*
 * Applies function to the list element at the given index.
 */
package app.chan.client

class ListItemByIndexMapper(private val function: Function1<Any?, Any?>, private val list: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = function.invoke(list[index])
}
