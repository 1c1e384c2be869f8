/*
 * Keeps the combined chart's screen state in a MutableStateFlow seeded with a default
 * CombinedChartState, next to the security and favorite repositories, a logger, a ChartCalculator,
 * a MutexLocker and a flow of the selected time.
 */
package app.chan.client.chart.model

import androidx.lifecycle.ViewModel
import chan.client.api.FavoriteRepository
import chan.client.api.SecurityRepository
import app.chan.client.util.ChartCalculator
import app.chan.client.util.LogHolder
import app.chan.client.util.MutexLocker
import co.touchlab.kermit.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CombinedChartViewModel(
    private val marketRepository: SecurityRepository,
    private val favoriteRepository: FavoriteRepository,
) : ViewModel() {

    private val logger: Logger = LogHolder.factory.create("CombinedChartViewModel")

    /**
     * Writes go through mutableState; state exposes the same flow read-only.
     */
    private val mutableState = MutableStateFlow(CombinedChartState())
    private val state: StateFlow<CombinedChartState> = mutableState.asStateFlow()
    private val layoutHelper: ChartCalculator = ChartCalculator()
    private val rangeCalculator = MutexLocker()
    /**
     * Starts at 0L before any time is selected.
     */
    private val selectedTime = MutableStateFlow(0L)

}
