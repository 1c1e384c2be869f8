/*
 * Callable that opens the save flow for an existing preset. It passes the shared states to
 * initPresetState with a Save dialog state built from the preset's id, revision, stored content
 * and name, plus the name as a separate argument.
 */
package chan.client.chart

import androidx.compose.runtime.MutableState

internal class SavePresetAction(
    private val preset: ChartConfigPreset,
    private val nameState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val titleState: MutableState<String?>,
    private val dialogState: MutableState<PresetDialogState?>
) : () -> Unit {
    override fun invoke() {
        initPresetState(
            nameState,
            descriptionState,
            titleState,
            dialogState,
            PresetDialogState.Save(
                presetId = preset.id,
                revision = preset.revision,
                baseContent = preset.content,
                currentName = preset.name
            ),
            preset.name
        )
    }
}
