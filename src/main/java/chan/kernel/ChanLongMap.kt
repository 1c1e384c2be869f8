/*
 * Stores values under Long keys in a height-balanced binary search tree that is never modified, so
 * each put copies only the nodes on the path to the key and shares every other subtree with the
 * old map. Each node derives its height and subtree entry count from its children when built.
 * rebalance reads the heights after insert rebuilds a path, and size and asList read the counts.
 */
package chan.kernel

import kotlin.math.max

/** Persistent AVL tree keyed by [Long]; every update returns a new map. */
class ChanLongMap<T> private constructor(
    private val root: Node<T>?
) {
    companion object {
        fun <T> empty() = ChanLongMap<T>(null)
    }

    /**
     * Height and count are default arguments, so every Node built below derives them from the
     * children passed in; an empty child counts as height 0 and count 0, which gives a leaf height
     * 1 and count 1.
     */
    private data class Node<T>(
        val key: Long,
        val value: T,
        val left: Node<T>?,
        val right: Node<T>?,
        val height: Int = 1 + max((left?.height ?: 0), (right?.height ?: 0)),
        val count: Int = 1 + (left?.count ?: 0) + (right?.count ?: 0),
    )

    val size: Int get() = root?.count ?: 0

    /** Returns the entry with the greatest key not above [key], or null if there is none. */
    fun floorEntry(key: Long): Pair<Long, T>? {
        var current = root
        var latest: Node<T>? = null
        while (current != null) {
            when {
                current.key > key -> {
                    current = current.left
                }

                else -> {
                    // A node at or below the target is the best candidate so far, and moving right
                    // looks for a larger one that still fits. Example: with root 20, right child
                    // 30 and target 25, 20 is recorded, then 30 sends the walk left to null, so 20
                    // is returned.
                    latest = current
                    current = current.right
                }
            }
        }

        return latest?.run { this.key to value }
    }

    operator fun get(key: Long): T? {
        var current = root

        while (current != null) {
            when {
                key < current.key -> current = current.left
                key > current.key -> current = current.right
                else -> return current.value
            }
        }

        return null
    }

    /**
     * The receiver stays unchanged and usable.
     */
    fun put(key: Long, value: T): ChanLongMap<T> {
        val newRoot = insert(root, key, value)
        return ChanLongMap(newRoot)
    }

    /** Values in key order, indexed through the subtree counts. */
    fun asList(): List<T> = object : AbstractList<T>() {
        override val size: Int
            get() = this@ChanLongMap.size

        override fun get(index: Int): T {
            require(index in 0..<size)

            var i = index
            var k = requireNotNull(root)

            while (true) {
                // The left subtree's count is this node's rank within its subtree. Example: with
                // left count 3 and index 5, the walk skips 4 entries and continues right with
                // index 1.
                val count = k.left?.count ?: 0
                when {
                    i < count -> {
                        k = requireNotNull(k.left)
                    }
                    i == count -> break
                    else -> {
                        i -= (1 + count)
                        k = requireNotNull(k.right)
                    }
                }
            }

            return k.value
        }
    }

    private fun insert(n: Node<T>?, key: Long, value: T): Node<T> =
        if (n == null) {
            Node(key, value, null, null)
        } else {
            when {
                // An existing key only takes the new value, and an equal value reuses the node
                // itself.
                key == n.key ->
                    if (value == n.value) {
                        n
                    } else {
                        Node(n.key, value, n.left, n.right)
                    }

                // Each ancestor is copied with its new child and rebalanced on the way back up,
                // keeping every height difference within one.
                key < n.key -> rebalance(Node(n.key, n.value, insert(n.left, key, value), n.right))
                else -> rebalance(Node(n.key, n.value, n.left, insert(n.right, key, value)))
            }
        }

    private fun rebalance(n: Node<T>): Node<T> {
        val balance = (n.left?.height ?: 0) - (n.right?.height ?: 0)
        return when {
            // If the left child leans right, rotating it left first turns the case into one that a
            // single right rotation fixes.
            balance > 1 -> {
                val left = requireNotNull(n.left)
                if ((left.left?.height ?: 0) < (left.right?.height ?: 0)) {
                    rotateRight(
                        Node(
                            n.key, n.value,
                            rotateLeft(left),
                            n.right
                        )
                    )
                } else {
                    rotateRight(n)
                }
            }
            // Mirror of the left-heavy case.
            balance < -1 -> {
                val right = requireNotNull(n.right)
                if ((right.right?.height ?: 0) < (right.left?.height ?: 0)) {
                    rotateLeft(
                        Node(
                            n.key, n.value,
                            n.left,
                            rotateRight(right)
                        )
                    )
                } else {
                    rotateLeft(n)
                }
            }
            else -> n
        }
    }

    /**
     * Promotes the right child, and its former left subtree moves under the old root, so key order
     * is kept. It requires a non-null right child, which rebalance supplies by rotating only
     * toward the heavier side.
     */
    private fun rotateLeft(n: Node<T>): Node<T> {
        val r = requireNotNull(n.right)
        return Node(
            r.key, r.value,
            Node(
                n.key, n.value,
                n.left, r.left
            ),
            r.right
        )
    }

    private fun rotateRight(n: Node<T>): Node<T> {
        val l = requireNotNull(n.left)
        return Node(
            l.key, l.value,
            l.left,
            Node(
                n.key, n.value,
                l.right, n.right
            )
        )
    }
}
