/*
 * Read-only view that calls transform on every get without caching and follows the source list's
 * current size.
 */
package chan.kernel

fun <T, R> List<T>.mapLazy(transform: (T) -> R): List<R> = object : AbstractList<R>() {
    override val size: Int get() = this@mapLazy.size
    override fun get(index: Int): R = transform(this@mapLazy[index])
}
