/*
 * Commands for chart config presets: Save carries content, revision and overwrite options, and
 * Delete carries the preset.
 */
package chan.client.chart

internal sealed interface PresetCommand {
    data class Save(
        val id: String,
        val revision: Long,
        val content: ChartConfigPresetContent,
        val originalName: String? = null,
        val overwrite: Boolean = false,
    ) : PresetCommand

    data class Delete(
        val preset: ChartConfigPreset,
    ) : PresetCommand
}
