package chan.client.chart

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps loadPresets as a suspend call taking a CoroutineScope, for a coroutine block to invoke. The receiving scope is ignored, and every state handle is passed through.
 */
internal class PresetLoadCoroutine(
    private val repository: ChartConfigPresetRepository,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val listState: LazyListState,
    private val presetList: MutableState<List<ChartConfigPreset>>,
    private val isPanelOpen: MutableState<Boolean>,
    private val titleState: MutableState<String?>,
    private val currentContent: State<() -> ChartConfigPresetContent?>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        loadPresets(
            repository,
            isLoading,
            errorMessage,
            listState,
            presetList,
            isPanelOpen,
            titleState,
            currentContent
        )
    }
}
