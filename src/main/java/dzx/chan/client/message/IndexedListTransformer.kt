/*
 * Same per-index mapping: each get(i) transforms list[i] again, and indices outside the list
 * throw.
 */
package dzx.chan.client.message

class IndexedListTransformer<T>(
    private val transform: (T) -> Any?,
    private val list: List<T>,
) {
    operator fun get(i: Int): Any? = transform(list[i])
}
