/*
 * Pairs one chart drawing with its local revision, deletion flag and pending or conflicting
 * changes, for serialization.
 */
package chan.client.chart.drawing

import kotlinx.serialization.Serializable

/**
 * Defaults mean revision 0, not deleted, nothing pending, no conflict and nothing superseded.
 */
@Serializable
data class LocalDrawingRecord(
    val drawing: ChartDrawing,
    val revision: Long = 0,
    val deleted: Boolean = false,
    val pendingOperation: String? = null,
    val conflict: DrawingRemoteRecord? = null,
    val conflictPendingOperation: String? = null,
    val superseded: List<SupersededDrawingOperation> = emptyList()
)
