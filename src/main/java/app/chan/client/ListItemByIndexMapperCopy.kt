/*
 * Reads the element at index, which throws when out of range, then returns function's result for
 * it.
 */
package app.chan.client

class ListItemByIndexMapperCopy(private val function: Function1<Any?, Any?>, private val list: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val item = list[index]
        return function.invoke(item)
    }
}
