/*
 * Presents a source list through mapper, calling it on every get without caching results.
 */
package app.chan.client.util

import chan.kernel.ChanVector

internal class MappedList<A, B>(
    private val source: List<A>,
    private val offset: Int,
    private val mapper: (A) -> B
) : AbstractList<B>() {
    override val size: Int get() = source.size

    override fun get(index: Int): B = mapper(source[index])

    // 两侧均为 ChanVector 时，跳过公共前缀，只比较其后的元素
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // offset only takes part in equality; a different offset or another list type falls back
        // to AbstractList's element-by-element comparison.
        if (other !is MappedList<*, *> || offset != other.offset) return super.equals(other)
        val current = source as? ChanVector<A>
        @Suppress("UNCHECKED_CAST")
        val peer = other.source as? ChanVector<A>
        if (current == null || peer == null) return super.equals(other)
        if (size != other.size) return false
        // Elements before the common prefix length are neither mapped nor compared.
        var index = current.commonPrefixLength(peer)
        while (index < size) {
            if (get(index) != other[index]) return false
            index++
        }
        return true
    }

    /**
     * The inherited element-based hash stays consistent with lists that compare equal element by
     * element.
     */
    override fun hashCode(): Int = super.hashCode()
}
