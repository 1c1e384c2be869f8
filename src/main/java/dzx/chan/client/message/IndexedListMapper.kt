/*
 * get(i) applies transform to list[i] anew on every access, with no caching; an index outside the
 * list throws.
 */
package dzx.chan.client.message

class IndexedListMapper<T>(
    private val transform: (T) -> Any?,
    private val list: List<T>,
) {
    operator fun get(i: Int): Any? = transform(list[i])
}
