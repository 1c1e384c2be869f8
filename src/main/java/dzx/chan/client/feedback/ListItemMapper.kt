/*
 * Same index-to-transformed-element lookup as ListIndexMapper, reading the element into a typed
 * local first.
 */
package dzx.chan.client.feedback

private class ListItemMapper<T, R>(
    private val transform: (T) -> R,
    private val items: List<T>
) : (Int) -> R {
    override fun invoke(index: Int): R {
        val value: T = items[index]
        return transform(value)
    }
}
