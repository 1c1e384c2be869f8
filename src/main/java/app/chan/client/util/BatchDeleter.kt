/*
 * Deletes each distinct id in turn through the supplied call and sorts the ids into ordered
 * success and failure sets. It gives up with null as soon as isActive reports false.
 */
@file:JvmName("BatchDeleter")

package app.chan.client.util

import java.util.concurrent.CancellationException

object BatchDeleter {
/**
 * 顺序批量删除工具。单个 ID 失败不会中断后续删除，返回“成功”和“失败”两个集合；
 * [isActive] 返回 `false` 时返回 `null`。
 */
suspend fun deleteBatch(
    ids: Collection<String>,
    isActive: () -> Boolean,
    delete: suspend (String) -> Result<*>,
): BatchDeletionResult? {
    val succeeded = linkedSetOf<String>()
    val failed = linkedSetOf<String>()
    // Duplicates are dropped first. An empty collection returns empty sets without ever calling
    // isActive.
    ids.distinct().forEach { id ->
        if (!isActive()) return null
        val result = delete(id)
        // A delete that finishes after deactivation is still discarded, so the caller gets null
        // rather than a partial result.
        if (!isActive()) return null
        result.onSuccess {
            succeeded += id
        }.onFailure { error ->
            if (error is CancellationException) throw error
            failed += id
        }
    }
    return BatchDeletionResult(succeededIds = succeeded, failedIds = failed)
}
}
