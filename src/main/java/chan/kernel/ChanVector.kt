/*
 * Keeps a list as an immutable tree in which every update rebuilds one root-to-leaf path and
 * shares the rest, so older versions stay usable. Capacity doubles when append fills it and
 * shrinks when take drops unused upper levels. get, build and slice all split a node's range into
 * equal halves of the current capacity. Per-node hashes and shared subtrees let
 * commonPrefixLength, and through it equals, skip work.
 */
package chan.kernel

import kotlin.math.min

/**
 * Persistent vector stored in a complete binary tree whose leaf capacity is a power of two.
 * Each node keeps a polynomial hash of its leaves so that hashing and comparison can share work.
 */
class ChanVector<T> private constructor(
    private val root: Node<T>?,
    override val size: Int,
    private val capacity: Int
) : AbstractList<T>() {
    companion object {
        fun <T> empty(): ChanVector<T> = ChanVector(null, 0, 1)

        fun <T> from(iter: Iterable<T>): ChanVector<T> = iter.fold(empty()) { l, r ->
            l.append(r)
        }
    }

    override fun get(index: Int): T {
        require(index in 0..<size) {
            "顺序容器索引越界：$index / $size"
        }

        var n = requireNotNull(root)
        var idx = 0
        var cap = capacity

        // Each level halves the range: index 5 at capacity 8 goes right (4..7), then left (4..5),
        // then right to leaf 5.
        while (cap > 1) {
            cap /= 2
            n = if (index < idx + cap) {
                requireNotNull(n.left)
            } else {
                idx += cap
                requireNotNull(n.right)
            }
        }

        return n.value as T
    }

    /**
     * A full vector first becomes the left half of a root with twice the capacity, and the value
     * is then written at index size. For example, size 4 at capacity 4 grows to capacity 8 with
     * the value in leaf 4.
     */
    fun append(value: T) = ChanVector(
        build(if (size == capacity) join(root, null) else root, if (size == capacity) capacity * 2 else capacity, size, value),
        size + 1,
        if (size == capacity) capacity * 2 else capacity
    )
    fun set(index: Int, value: T): ChanVector<T> {
        require(index in 0..<size)
        // Writing an equal value returns the receiver, so the structure stays shared.
        return if (get(index) == value) {
            this
        } else {
            ChanVector(
                build(root, capacity, index, value),
                size, capacity
            )
        }
    }
    fun take(count: Int): ChanVector<T> {
        require(count in 0..size)

        if (count == size) return this
        if (count == 0) return empty()

        var r = slice(root, capacity, count)
        var cap = capacity

        // Drop root levels that the shorter vector no longer needs.
        while (cap > 1) {
            // Example: at capacity 8, count 3 ends at capacity 4, and count 2 ends at capacity 2.
            if (count <= cap / 2) {
                r = r?.left
                cap /= 2
            } else {
                break
            }
        }

        return ChanVector(r, count, cap)
    }

    private fun findFirstMismatch(
        n1: Node<T>?,
        n2: Node<T>?,
        cap: Int,
        idx: Int,
        count: Int
    ): Int? {
        // Shared subtrees are identical, so they can be skipped.
        if (idx >= count || n1 === n2) return null
        // At a leaf, elements are compared with equals.
        if (cap == 1) return if (n1?.value != n2?.value) idx else null

        val h = cap / 2
        return findFirstMismatch(n1?.left, n2?.left, h, idx, count)
            ?: findFirstMismatch(n1?.right, n2?.right, h, idx + h, count)
    }

    fun commonPrefixLength(o: ChanVector<T>): Int {
        val count = min(size, o.size)
        if (count == 0) return 0

        var n1 = root
        var n2 = o.root
        var cap1 = capacity
        var cap2 = o.capacity

        // A smaller-capacity vector's elements sit where the larger one's leftmost subtree of
        // equal capacity does, so descending left aligns the trees.
        while (cap1 > cap2) {
            n1 = n1?.left
            cap1 /= 2
        }
        while (cap2 > cap1) {
            n2 = n2?.left
            cap2 /= 2
        }

        return findFirstMismatch(n1, n2, cap1, 0, count) ?: count
    }

    override fun iterator(): Iterator<T> = sequence {
        val stack = ArrayDeque<Node<T>>().also { s -> root?.let(s::addLast) }
        while (stack.isNotEmpty()) {
            val n = stack.removeLast()

            // Pushing right before left makes leaves come out in index order.
            if (n.left != null || n.right != null) {
                n.right?.let(stack::addLast)
                n.left?.let(stack::addLast)
            } else {
                yield(n.value as T)
            }
        }
    }.iterator()

    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other is ChanVector<*>) {
            // Any other List falls back to comparing element by element.
            this.size == other.size && this.commonPrefixLength(other as ChanVector<T>) == this.size
        } else {
            super.equals(other)
        }
    }

    /**
     * Summing 31 to the leaf count with the polynomial reproduces the java.util.List hash. Empty
     * gives 1, and elements a, b give 961 + 31a + b.
     */
    override fun hashCode(): Int = (root?.factor ?: 1) + (root?.polynomial ?: 0)

    private fun build(
        n: Node<T>?,
        cap: Int,
        idx: Int,
        value: T
    ): Node<T> {
        // Each leaf written is a new node, and the siblings along the path are shared.
        if (cap == 1) return Node(value = value)

        val half = cap / 2

        return if (idx < half) {
            join(build(n?.left, half, idx, value), n?.right)
        } else {
            join(n?.left, build(n?.right, half, idx - half, value))
        }
    }

    private fun slice(n: Node<T>?, cap: Int, count: Int): Node<T>? {
        return when {
            count == 0 -> null
            count >= cap -> n
            // The prefix ends in the left half, so the right half is dropped.
            count <= cap / 2 -> join(slice(n?.left, cap / 2, count), null)
            else -> join(n?.left, slice(n?.right, cap / 2, count - cap / 2))
        }
    }

    /**
     * A missing child counts as factor 1 and polynomial 0, so empty padding never changes the
     * hash.
     */
    private fun join(n1: Node<T>?, n2: Node<T>?): Node<T> {
        return Node(
            left = n1,
            right = n2,
            factor = (n1?.factor ?: 1) * (n2?.factor ?: 1),
            polynomial = (n1?.polynomial ?: 0) * (n2?.factor ?: 1) + (n2?.polynomial ?: 0)
        )
    }

    private data class Node<T>(
        val left: Node<T>? = null,
        val right: Node<T>? = null,
        val value: T? = null,

        // 31 raised to the number of leaves, and the rolling hash of those leaves.
        val factor: Int = 31,
        val polynomial: Int = value?.hashCode() ?: 0
    )
}
