/*
 * Turns chart actions into either state changes or events. Selection index and layout window type
 * sit in one state flow that `dispatch` changes at once via `update`. Other actions are sent on an
 * event flow of type Any from coroutines in `viewModelScope`, so collectors must check each
 * value's runtime type.
 */
package app.chan.client.chart.model

import androidx.compose.runtime.Stable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.touchlab.kermit.Logger
import dzx.chan.client.chart.enum.LayoutWindowType
import app.chan.client.util.LogHolder
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@Stable
class IntervalNestingChartViewModel : ViewModel() {
    private val logger: Logger = LogHolder.createLogger("IntervalNestingChartViewModel")
    private val stateFlow = MutableStateFlow(IntervalNestingChartState())
    /**
     * With default settings there is no replay or buffer, so events sent while nothing collects
     * are lost.
     */
    private val mutableEvents = MutableSharedFlow<Any>()

    val uiState  = stateFlow.asStateFlow()
    val events = mutableEvents.asSharedFlow()

    // Set when the layout switches to T3B3; cleared once read.
    private var layoutFlag = false
    /**
     * Returns the flag and resets it, so a second call returns false until the next switch.
     */
    fun consumeLayoutFlag() = layoutFlag.also { layoutFlag = false }
    fun dispatch(intent: IntervalNestingChartAction) {
        when (intent) {
            is IntervalNestingChartAction.LoadMarketData -> {
                viewModelScope.launch {
                    // The action's fields are repacked into a notice, so collectors never see the
                    // LoadMarketData action itself.
                    mutableEvents.emit(
                        LoadMarketDataNotice(
                            intent.index,
                            intent.security, intent.klineRequest,
                            intent.forceRequestKlineFreq
                        )
                    )
                }
            }
            is IntervalNestingChartAction.ChangeSelected -> {
                stateFlow.update { state->
                    state.copy(currentSelectedIndex = intent.index)
                }
            }
            is IntervalNestingChartAction.ChangeKlineFreq -> {
                viewModelScope.launch { mutableEvents.emit(intent.klineFreq) }
            }
            is IntervalNestingChartAction.ChangeAdjustmentType -> {
                viewModelScope.launch { mutableEvents.emit(intent.adjustmentType) }
            }
            is IntervalNestingChartAction.ChangeLayoutWindowType -> {
                // The flag changes only on a real layout change: switching to another type clears
                // it, and resending the current type leaves it as is.
                if (intent.type != stateFlow.value.layoutWindowType) {
                    layoutFlag = intent.type == LayoutWindowType.T3B3
                }
                // Keeps the selection inside the new pane count: index 5 with paneNum 4 becomes 3,
                // while paneNum 6 keeps 5.
                stateFlow.update { it.copy(
                    currentSelectedIndex = if (intent.type.paneNum > uiState.value.currentSelectedIndex) uiState.value.currentSelectedIndex else intent.type.paneNum - 1,
                    layoutWindowType =  intent.type)}
            }
            IntervalNestingChartAction.Dismissed -> {
                // Dismissed and Reset are sent as the action objects themselves.
                viewModelScope.launch { mutableEvents.emit(IntervalNestingChartAction.Dismissed) }
            }
            IntervalNestingChartAction.Reset -> {
                viewModelScope.launch { mutableEvents.emit(intent) }
            }
        }
    }
}
