/*
 * Immutable record pairing a preset's id, name and revision with its content.
 */
package chan.client.chart

data class ChartConfigPreset(
    val id: String,
    val name: String,
    val revision: Long,
    val content: ChartConfigPresetContent,
)
