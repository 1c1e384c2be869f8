/*
 * Callable that hands the name, description, title and dialog states to initPresetState with a
 * Delete dialog state for its preset; unlike both save actions, it passes no name argument.
 */
package chan.client.chart

import androidx.compose.runtime.MutableState

internal class DeletePresetAction(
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
            PresetDialogState.Delete(preset)
        )
    }
}
