/*
 * Callable that applies a preset by storing its id in the name state and clearing the title state.
 */
package chan.client.chart

import androidx.compose.runtime.MutableState

internal class ApplyPresetAction(
    private val preset: ChartConfigPreset,
    private val nameState: MutableState<String?>,
    private val titleState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        nameState.value = preset.id
        titleState.value = null
    }
}
