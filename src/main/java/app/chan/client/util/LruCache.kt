/*
 * Holds at most capacity entries in a map, plus a list that orders keys from least to most
 * recently used. Both get and put move a key to the end of the list, and put evicts from the
 * front.
 */
package app.chan.client.util

/**
 * 通用简易 LRU 缓存（非线程安全，外层需自行同步）。
 * 容量按元素个数计数，不估算字节大小。
 */
class LruCache<K, V>(private val capacity: Int) {
    init {
        require(capacity > 0) { "LRU 缓存容量必须大于零" }
    }

    private val map = mutableMapOf<K, V>()
    private val recency = mutableListOf<K>()

    /** 读取并标记最近访问。 */
    fun get(key: K): V? {
        // Without this check, a miss would add a key to recency that has no map entry.
        if (!map.containsKey(key)) return null
        val value = map[key]
        recency.remove(key)
        recency.add(key)
        return value
    }

    /** 写入并维护访问顺序；超容量时淘汰最久未访问条目。 */
    fun put(key: K, value: V) {
        map[key] = value
        recency.remove(key)
        recency.add(key)
        // With capacity 2, putting a, b and then c evicts a; removals from the list cost time
        // linear in its size.
        while (map.size > capacity) {
            val oldest = recency.removeAt(0)
            map.remove(oldest)
        }
    }

    /** 移除指定键，返回被移除的值。 */
    fun remove(key: K): V? {
        recency.remove(key)
        return map.remove(key)
    }

    /** 清空全部条目。 */
    fun clear() {
        map.clear()
        recency.clear()
    }
}
