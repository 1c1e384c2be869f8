/*
 * Callable like SavePresetAction, but the Save dialog state takes its base content from
 * contentProvider and sets replaceWithCurrentState.
 */
package chan.client.chart

import androidx.compose.runtime.MutableState

internal class SavePresetWithContentAction(
    private val preset: ChartConfigPreset,
    private val contentProvider: () -> ChartConfigPresetContent,
    private val nameState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val titleState: MutableState<String?>,
    private val dialogState: MutableState<PresetDialogState?>
) : () -> Unit {
    /**
     * contentProvider is called on each invoke, so the content is taken at click time, not when
     * the callable is remembered.
     */
    override fun invoke() {
        initPresetState(
            nameState,
            descriptionState,
            titleState,
            dialogState,
            PresetDialogState.Save(
                presetId = preset.id,
                revision = preset.revision,
                baseContent = contentProvider(),
                currentName = preset.name,
                replaceWithCurrentState = true
            ),
            preset.name
        )
    }
}
