/*
 * Makes concurrent callers for the same key share one in-flight snapshot fetch. The first caller
 * registers a lazily started Deferred in a mutex-guarded map. Later callers find that entry and
 * await the same Deferred. The block removes the entry itself when it completes.
 */
package chan.client.api

import dzx.chan.client.api.data.KlineSnapshotResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 快照请求去重。
 *
 * - 同 key 的并发请求共享同一个 Deferred，避免双请求
 * - 请求结束（成功、失败或取消）后立即移除该条目，后续同 key 请求会重新执行
 * - bypassCache 绕过全部缓存逻辑，直接执行 block
 */
internal class KlineSnapshotCache(
    private val scope: CoroutineScope,
) {
    private val mutex = Mutex()
    /**
     * The map holds only fetches still running.
     */
    private val deferreds = mutableMapOf<String, Deferred<Result<KlineSnapshotResponse>>>()

    suspend fun fetchCached(
        key: String,
        bypassCache: Boolean,
        block: suspend () -> Result<KlineSnapshotResponse>,
    ): Result<KlineSnapshotResponse> {
        if (bypassCache) return block()

        // 仅在持锁时做 map 查询与注册；await 在锁外进行，避免串行化网络耗时。
        val deferred = mutex.withLock {
            // The block runs in the injected scope rather than the caller's. Cancelling one
            // awaiting caller cancels only that caller's await, not the shared fetch.
            deferreds[key] ?: scope.async(start = CoroutineStart.LAZY) {
                try {
                    block()
                } finally {
                    // 移除条目在 NonCancellable 内执行，取消时也能完成。
                    withContext(NonCancellable) {
                        mutex.withLock {
                            deferreds.remove(key)
                        }
                    }
                }
            }.also { deferreds[key] = it }
        }

        // LAZY 的 Deferred 在释放锁之后启动。
        deferred.start()

        // Every caller sharing the key receives the same Result instance.
        return deferred.await()
    }
}
