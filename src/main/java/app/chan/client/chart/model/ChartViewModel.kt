package app.chan.client.chart.model

import androidx.compose.runtime.Stable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dzx.chan.client.chart.enum.CalculationEngineResolver
import dzx.chan.client.chart.enum.ChanCalculationEngine
import dzx.chan.client.chart.enum.DataSourceMode
import dzx.chan.client.chart.enum.FreqTopics
import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.util.ChartCalculator
import app.chan.client.util.LogHolder
import app.chan.client.util.MutexLocker
import chan.client.api.KlineLiveTracker
import chan.client.api.SecurityRepository
import app.chan.client.AppDispatchers
import app.chan.client.GlobalViewModel
import co.touchlab.kermit.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Stable
class ChartViewModel(
    private val api: SecurityRepository,
    private val limit: Int? = null,
    private val includeDerived: Boolean = true
) : ViewModel() {

    val logger: Logger = LogHolder.loggerChart("StandardChartViewModel")
    // 图表序列缓存，首次使用时创建
    private val engineLazy by lazy { ChartSeriesCache() }

    private val mutableState = MutableStateFlow(StandardChartState())

    /**
     * With one buffer slot and DROP_OLDEST, emit never suspends. A slow collector sees only the
     * newest notice, and with replay 0, late subscribers get nothing.
     */
    private val events = MutableSharedFlow<MarketDataLoadedNotice>(
        replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    val state = mutableState.asStateFlow()
    // 一次性事件流（区别于 [state] 的粘黏语义）
    val events2 = events.asSharedFlow()

    private val calcTracker = ChartCalculator()

    private val coroutineExecutor = MutexLocker()
    private val accessVersion =
        MutableStateFlow(0L)

    private var appliedVersion =
        -1L

    private val cacheVersion =
        MutableStateFlow(0L)
    private var cursorTime = -1L
    private var lastUpdate = 0L
    private var pendingRequest: Pair<Long, ChartSnapshotInputs>? = null
    private var activeRequest: Pair<Long, ChartSnapshotInputs>? = null

    private var refreshJob: Job? = null

    private var calcJob: Job? = null
    private var loadJob: Job? = null
    private var pendingRequest2: ChartAction.LiveSubscription? = null

    // 以 viewModelScope 的 Job 为父的 SupervisorJob，分钟行情在其中处理
    private val scopeJob = SupervisorJob(viewModelScope.coroutineContext[Job])

    private var collectJob: Job? = null
    private var subscribedCodes = emptySet<String>()

    private val defaultTracker = KlineLiveTracker()

    private val apiByFreq = mutableMapOf<KlineFreq, KlineLiveTracker>()

    /**
     * CONFLATED keeps only the newest unhandled request, and older ones are replaced.
     */
    private val requestChannel = Channel<ChartAction.HandleMqttMsg>(Channel.CONFLATED)

    private val latestSlot = BoundedEntryQueue<Pair<Long, ChartAction.HandleMqttMsg>>()
    /**
     * Repeated signals merge into one. That is enough because each signal drains latestSlot fully.
     */
    private val refreshChannel = Channel<Unit>(Channel.CONFLATED)

    init {
        // 收到刷新信号后逐条处理待处理行情，加载中时每 16ms 重试
        viewModelScope.launch(AppDispatchers.defaultDispatcher) {
            for (signal in refreshChannel) {
                while (true) {
                    // While loading, entries stay queued in latestSlot and are polled every 16ms
                    // until loading ends.
                    if (state.value.isLoading) {
                        delay(16)
                        continue
                    }
                    val entry = latestSlot.poll() ?: break
                    try {
                        // Runs under scopeJob, so cancelling scopeJob stops the current handler
                        // without stopping this loop.
                        withContext(scopeJob) { handleRequest(entry.second) }
                    } catch (e: CancellationException) {
                        // Rethrows only if this loop's own coroutine is cancelled. A cancelled
                        // handler is skipped and the next entry is processed.
                        currentCoroutineContext().ensureActive()
                    } catch (e: Exception) {
                        // Other failures are logged and the loop moves on to the next entry.
                        logger.e(e) { "分钟行情处理失败，等待后续行情校准" }
                    }
                    delay(if (entry.first.isEmpty()) 1L else 100L)
                }
            }
        }

        // 会员状态变化时处理（跳过首值）
        viewModelScope.launch {
            // drop(1) skips the StateFlow's current value, so only real membership changes are
            // handled.
            GlobalViewModel.instance.stateFlow
                .map { it.isMember }
                .distinctUntilChanged()
                .drop(1)
                .collect { onMemberChanged(it) }
        }

        // 串行处理请求，每条之间间隔 250ms
        viewModelScope.launch(AppDispatchers.defaultDispatcher) {
            for (request in requestChannel) {
                try {
                    handleRequest(request)
                } catch (ae: CancellationException) {
                    currentCoroutineContext().ensureActive()
                }
                // Requests at least 250ms apart. Anything sent during the wait collapses into the
                // latest one.
                delay(250)
            }
        }
    }


    /** 设置计算引擎 */
    private fun setEngine(engine: ChanCalculationEngine) {
        calcTracker.setEngine(engine)
        engineLazy.applyEngine(engine)
    }


    // 无实时订阅时使用已录制数据；否则按周期、是否限定数量以及确认周期中是否含分钟级周期决定
    private fun getDataSourceLogic(config: PrimaryChartConfig, freq: KlineFreq): DataSourceMode {
        // Without a live subscription this is always RECORDED, whatever the freq or limit.
        if (pendingRequest2 == null) return DataSourceMode.RECORDED
        val isLl = limit != null
        val intradayRequested = IntervalNestingFactory.listConfirmationFreqs(freq, config)
            .any { FreqTopics.isIntradayFreq(it) }
        return CalculationEngineResolver.resolveDataMode(freq, isLl, intradayRequested)
    }

    private fun getCalculationEngine(
        config: PrimaryChartConfig,
        freq: KlineFreq = state.value.freq
    ): ChanCalculationEngine {
      return CalculationEngineResolver.resolveEngine(
          config, getDataSourceLogic(config, freq), GlobalViewModel.instance.isMember
      )
    }

    // 执行 block；若期间行情选择已变化则取消
    private suspend fun <T> withSelectionBlocking(block: suspend () -> T): T {
        // Compares cacheVersion before and after the block. The block always runs to completion;
        // its result is dropped by throwing CancellationException if the selection changed
        // meanwhile.
        val readVersionBeforeOuterStall = cacheVersion.value
        val outerResult = coroutineExecutor.runOutsideLock(block)
        val readVersionAfterOuterStall = cacheVersion.value
        if (readVersionBeforeOuterStall != readVersionAfterOuterStall) {
            throw CancellationException("行情选择已变化")
        }
        return outerResult
    }

    private suspend fun<T> runMarketIo(
        block: suspend()->T
    ): T = withSelectionBlocking { withContext(Dispatchers.IO) { block() } }

}
