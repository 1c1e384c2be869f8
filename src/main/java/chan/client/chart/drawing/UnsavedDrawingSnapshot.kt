package chan.client.chart.drawing

/**
 * Base and desired drawing documents that are not saved yet.
 */
internal data class UnsavedDrawingSnapshot(
    val base: DrawingDocument,
    val desired: DrawingDocument
)
