package app.chan.client.util

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 按 key 哈希到 32 个分段锁，避免单一全局 Mutex 导致的串行瓶颈。
 * 不同 key 可并行执行，同 key 正确串行化。
 * 内部维护 MutableStateFlow<Map<key, generation>>，为每个 key 独立递增 generation。
 *
 * - 同 key：共享 Mutex，串行执行
 * - 不同 key：可能命中不同分段锁，并行执行
 */
class KeyedMutex {

    private val mutexes = List(stripeCount) { Mutex() }
    /**
     * A key with no entry counts as generation 0. Entries are only added, never removed.
     */
    private val counts = MutableStateFlow<Map<String, Long>>(emptyMap())

    /** 定位 key 所在的分段锁 */
    private fun mutexFor(key: String): Mutex {
        // toUInt shr 1 keeps the value below 2^31, so toInt is never negative and the index stays
        // in 0..31. Different keys can share a stripe and then wait on each other.
        val index = (key.hashCode().toUInt() shr 1).toInt() % stripeCount
        return mutexes[index]
    }

    /** 加锁前捕获指定 key 的快照，锁内通过 [isCurrent] 校验 */
    fun snapshot(key: String): GenerationKey =
        GenerationKey(key, counts.value[key] ?: 0L)

    /** 检查快照对应的 key 版本是否仍然有效（不加锁） */
    fun isCurrent(generation: GenerationKey): Boolean =
        generation.generation == (counts.value[generation.key] ?: 0L)

    /** 写入前再次校验 key 的 generation 是否仍为 [generation]（不加锁） */
    fun commitIfCurrent(key: String, generation: Long): Boolean =
        isCurrent(GenerationKey(key, generation))

    /** 在 key 对应的分段锁内执行块 */
    suspend fun <T> withKeyLock(key: String, block: suspend () -> T): T =
        mutexFor(key).withLock { block() }

    /**
     * 锁内校验 generation，仍有效时执行块。
     * @return true 已执行，false 因版本过期被跳过
     */
    suspend fun runIfCurrent(generation: GenerationKey, block: suspend () -> Unit): Boolean =
        mutexFor(generation.key).withLock {
            // Checked again under the lock because an increment may have run between snapshot and
            // locking.
            if (!isCurrent(generation)) return@withLock false
            block()
            true
        }

    /**
     * 锁内递增指定 key 的 generation 后执行块，
     * 使此前捕获的快照失效。
     */
    suspend fun incrementAndRun(key: String, block: suspend () -> Unit) {
        mutexFor(key).withLock {
            // Bumped before block runs, so any snapshot taken earlier already fails isCurrent.
            counts.update { it + (key to ((it[key] ?: 0L) + 1L)) }
            block()
        }
    }

    companion object {
        /** 分段锁数量，合理分散并发竞争 */
        private const val stripeCount = 32
    }
}
