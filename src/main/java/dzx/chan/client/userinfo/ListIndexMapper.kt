/*
 * Maps an index to action(items[index]), and a bad index throws.
 */
package dzx.chan.client.userinfo

class ListIndexMapper(
    private val action: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = action(items[index])
}
