/*
 * Turns a list and a transform into an index lookup; out-of-range indices throw.
 */
package dzx.chan.client.feedback

private class ListIndexMapper<T, R>(
    private val transform: (T) -> R,
    private val items: List<T>
) : (Int) -> R {
    override fun invoke(index: Int): R {
        return transform(items[index])
    }
}
