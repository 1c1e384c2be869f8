/*
 * Caches bitmaps by key in least-recently-used order, evicting the oldest entries whenever the
 * entry count or the estimated byte budget would overflow.
 */
package app.chan.client.mobile

import androidx.compose.ui.graphics.ImageBitmap

/** LRU cache of bitmaps, bounded by entry count and by an estimate of their byte size. */
class BitmapCache<K>(
    private val maxEntries: Int = 256,
    private val maxBytes: Long = 8L * 1024 * 1024,
) {
    private val cache = LinkedHashMap<K, ImageBitmap>()
    private var currentBytes = 0L

    fun getOrPut(key: K, create: () -> ImageBitmap): ImageBitmap {
        // A hit is removed and reinserted, which moves it to the end of the insertion-ordered map,
        // so the first key is always the stalest.
        cache.remove(key)?.let { cached ->
            cache[key] = cached
            return cached
        }

        val created = create()
        // Four bytes per pixel; a 100 by 50 bitmap counts as 20,000 bytes.
        val estimatedBytes = created.width.toLong() * created.height * 4
        if (estimatedBytes > maxBytes || maxEntries <= 0) return created

        while (cache.isNotEmpty() && (
                cache.size >= maxEntries ||
                    currentBytes + estimatedBytes > maxBytes
            )
        ) {
            val oldestKey = cache.keys.first()
            val removed = cache.remove(oldestKey)!!
            currentBytes -= removed.width.toLong() * removed.height * 4
        }

        cache[key] = created
        currentBytes += estimatedBytes
        return created
    }
}
