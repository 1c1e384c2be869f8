/*
 * Serializable drawing state: records plus a generation counter, imported guest versions by key,
 * and an optional scope revision.
 */
package chan.client.chart.drawing

import kotlinx.serialization.Serializable

@Serializable
data class DrawingDocument(
    val generation: Long = 0L,
    val records: List<LocalDrawingRecord> = emptyList(),
    val importedGuestVersions: Map<String, String> = emptyMap(),
    val scopeRevision: Long? = null,
)
