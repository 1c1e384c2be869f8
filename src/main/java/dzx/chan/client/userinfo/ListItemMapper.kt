/*
 * Maps an index to the transform of that list item; bad indexes throw.
 */
package dzx.chan.client.userinfo

class ListItemMapper(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? {
        return transform(items[i])
    }
}
