package app.chan.client.util

/**
 * key 与其 generation 的快照。
 * [KeyedMutex] 通过它捕获加锁前快照并在锁内校验。
 */
class GenerationKey(val key: String, val generation: Long)
