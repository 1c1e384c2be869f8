/*
 * Insertion-ordered id sets produced by BatchDeleter.deleteBatch.
 */
package app.chan.client.util

data class BatchDeletionResult(
    val succeededIds: Set<String>,
    val failedIds: Set<String>,
)
