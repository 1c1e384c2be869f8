/*
 * Builds one row of the preset list. It reads the preset at the index and works out whether the
 * row is selected and which status badge it shows. It then creates remembered apply, save,
 * save-with-current-content and delete callables that share the same state handles, and passes
 * everything to showPresetPanel. The callables are keyed on the preset, so a row keeps the same
 * instances across recompositions until its preset changes.
 */
package chan.client.chart

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PresetListItem(
    private val items: List<ChartConfigPreset>,
    private val appliedPreset: ChartConfigPreset?,
    private val currentPreset: ChartConfigPreset?,
    private val contentProvider: (() -> ChartConfigPresetContent)?,
    private val selectedId: MutableState<String?>,
    private val panelOpen: MutableState<Boolean>,
    private val titleState: MutableState<String?>,
    private val nameState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val dialogState: MutableState<PresetDialogState?>
) {
    @Composable
    fun PresetItemContent(scope: LazyItemScope, index: Int) {
        val preset = items[index]
        // The row is selected when the value getPresetDescription derives from selectedId equals
        // this preset's id.
        val selected = getPresetDescription(selectedId) == preset.id
        // Badge: the applied preset, or, when none is applied, the one matching the current configuration
        val status = when {
            appliedPreset?.id == preset.id -> "已应用"
            // Example: with nothing applied and the current id equal to this preset's, the second
            // badge shows; once any preset is applied, this badge never appears.
            appliedPreset == null && currentPreset?.id == preset.id -> "与当前一致"
            else -> null
        }
        // The hover flag is true exactly when isPresetPanelOpen reports the panel as closed.
        val isHovered = !isPresetPanelOpen(panelOpen)
        val onApply = remember(preset) {
            // selectedId serves as ApplyPresetAction's name state, so applying stores this
            // preset's id there and clears the title.
            ApplyPresetAction(preset, selectedId, titleState)
        }
        val onSave = remember(preset) {
            SavePresetAction(preset, nameState, descriptionState, titleState, dialogState)
        }
        // Null when no content provider is given; the provider is a remember key, so a new
        // provider yields a new callable.
        val onSaveWithContent = contentProvider?.let {
            remember(preset, it) {
                SavePresetWithContentAction(
                    preset = preset,
                    contentProvider = it,
                    nameState = nameState,
                    titleState = titleState,
                    descriptionState = descriptionState,
                    dialogState = dialogState
                )
            }
        }
        val onDelete = remember(preset) {
            DeletePresetAction(preset, nameState, descriptionState, titleState, dialogState)
        }
        showPresetPanel(
            preset = preset,
            selected = selected,
            status = status,
            isHovered = isHovered,
            onApply = onApply,
            onSave = onSave,
            onSaveWithContent = onSaveWithContent,
            onDelete = onDelete
        )
    }
}
