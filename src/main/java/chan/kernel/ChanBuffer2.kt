package chan.kernel

class ChanBuffer2<T>(
    items: ChanVector<T> = ChanVector.empty()
) {
    var items = items
        private set

    val size: Int
        get() = items.size

    operator fun get(i: Int): T {
        return items.get(i)
    }

    operator fun set(i: Int, element: T) {
        items = items.set(i, element)
    }

    fun add(element: T) {
        items = items.append(element)
    }

    // Keeps the first i elements and re-appends the ones after index i.
    fun removeAt(i: Int) {
        // Read before take(i) replaces items; size 5, i 1 keeps index 0, re-adds 2, 3, 4.
        val elements = ((i + 1) until size).map { items.get(it) }
        items = items.take(i)
        elements.forEach(::add)
    }
}
