package dzx.chan.client.chart.model

import androidx.compose.runtime.Stable
import androidx.lifecycle.ViewModel
import app.chan.client.GlobalViewModel
import chan.client.api.KlineLiveTracker
import chan.client.api.LiveUpdateAction
import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.chart.enum.FreqTopics
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.enum.SecurityType
import dzx.chan.client.model.QuoteData
import app.chan.client.monitor.PeriodAligner
import app.chan.client.util.ChanMarketUpdater
import app.chan.client.util.JsonConfig
import app.chan.client.util.formatTime

@Stable
class ChartViewModel : ViewModel() {

    // 周K/月K 主周期收到的实时行情次数
    private var periodQuoteCount = 0L

    private val cursorTracker = KlineLiveTracker()

    private val apiByFreq: MutableMap<KlineFreq, KlineLiveTracker> = mutableMapOf()

    private suspend fun processQuoteUpdate(action: ChartAction.HandleMqttMsg) {
        if (!includeDerived || !GlobalViewModel.instance.hasActiveMembership()) {
            return
        }

        val currentState = state.value
        // Overrides the configs carried in the message with the current state's, so every later
        // step works with the configs now shown.
        val action = action.copy(
            primaryChartConfig = currentState.primaryChartConfig,
            secondaryChartConfig = currentState.secondaryChartConfig
        )
        val security = currentState.security
        val mainTopics = security?.let {
            // The subscribe topic replaces the resolved topic only for weekly or monthly charts
            // when limit is set.
            val usesSubscribeTopic = limit != null &&
                (currentState.klineFreq == KlineFreq.WEEK || currentState.klineFreq == KlineFreq.MONTH)
            if (usesSubscribeTopic) {
                it.subscribeQuoteTopic
            } else {
                FreqTopics.resolveTopic(currentState.klineFreq, it)
            }
        }
        val confirmationFreq = security?.let {
            // Picks the first intraday confirmation frequency whose subscribe topic equals the
            // message topic.
            IntervalNestingFactory.listConfirmationFreqs(currentState.klineFreq, action.primaryChartConfig)
                .filter { freq -> FreqTopics.isIntradayFreq(freq) }
                .firstOrNull { freq -> it.getSubscribeFreqTopic(freq) == action.message.topic }
        }

        // Messages for neither the main topic nor an intraday confirmation topic are ignored.
        if (action.message.topic != mainTopics && confirmationFreq == null) {
            return
        }

        val rawQuote = try {
            // A pre-parsed quote skips decoding. A payload that fails to decode is logged and
            // dropped.
            action.parsedQuote ?: JsonConfig.instance.json.decodeFromString<QuoteData>(action.message.payload.decodeToString())
        } catch (e: Exception) {
            logger.e(e) { "忽略格式无效的行情 MQTT 消息，topic=${action.message.topic}" }
            return
        }

        // 校验：行情数据至少需要 7 个数值字段
        if (rawQuote.volumes.size < 7) {
            logger.e { "忽略字段数量不足的行情 MQTT 消息，topic=${action.message.topic}" }
            return
        }

        // Confirmation topics are handled here and always return. A topic that matches both the
        // main topic and a confirmation topic takes this path.
        if (confirmationFreq != null) {
            // Each confirmation frequency keeps its own tracker, created on its first quote.
            val confirmationTracker = apiByFreq.getOrPut(confirmationFreq) { KlineLiveTracker() }
            when (confirmationTracker.onQuote(rawQuote)) {
                LiveUpdateAction.IGNORE -> return
                LiveUpdateAction.RECONCILE -> {
                    loadKlines(confirmationFreq, action.primaryChartConfig, action.secondaryChartConfig)
                    return
                }
                LiveUpdateAction.ACCEPT -> {
                    val quoteData = rawQuote.toMarketData(
                        freq = confirmationFreq,
                        adjustmentType = currentState.adjustmentType(),
                        defaultMultiplier = currentState.confirmationMarkets[confirmationFreq].latestValueOrOne()
                    )
                    updateFreqChart(confirmationFreq, quoteData, action.primaryChartConfig, action.secondaryChartConfig)
                    return
                }
            }
        }

        // 周K/月K：先把行情合并进日线，再由日线重新合并出主周期K线
        if (limit != null && (currentState.klineFreq == KlineFreq.WEEK || currentState.klineFreq == KlineFreq.MONTH)) {
            if (action.message.topic == mainTopics) {
                if (currentState.isLoading) {
                    return
                }
                // Counts every main-topic quote that arrives while not loading, including those
                // rejected just below.
                periodQuoteCount += 1L

                // 将行情转换为日线数据，准备合并进日线末尾
                val incomingDailyMarket = rawQuote.toMarketData(
                    freq = KlineFreq.DAY,
                    adjustmentType = currentState.adjustmentType(),
                    defaultMultiplier = currentState.markets.latestValueOrOne()
                )

                // Rejects bars with non-finite values, a non-positive open or close, or a high
                // below the low, so they never reach the daily list.
                if (incomingDailyMarket.values.any { !it.isFinite() } ||
                    incomingDailyMarket.open <= 0.0 ||
                    incomingDailyMarket.close <= 0.0 ||
                    incomingDailyMarket.high < incomingDailyMarket.low) {
                    return
                }

                val dailyBase = currentState.confirmationMarkets[KlineFreq.DAY].orEmpty()
                // Without a daily base there is nothing to merge into. A quote older than the last
                // daily bar is dropped; one with the same time goes on to update that bar.
                if (dailyBase.isEmpty() || incomingDailyMarket.time < dailyBase.last().time) {
                    return
                }

                // 1. 拼装该时间戳下全新的日线
                val updatedDaily = ChanMarketUpdater.applyMarketUpdate(
                    target = dailyBase,
                    incoming = incomingDailyMarket,
                    canMutateTail = false
                ) { it.timeKey() }.list.let(::trimToMaxBars)

                // 2. 用新日线重新合并主周期（周K/月K）
                val updatedMarkets = PeriodAligner.mergeMarketData(
                    target = currentState.markets,
                    source = updatedDaily,
                    freq = currentState.klineFreq
                ).let(::trimToMaxBars)

                // 3. 更新确认周期数据 Map
                var updatedConfirmationMap =
                    currentState.confirmationMarkets + (KlineFreq.DAY to updatedDaily)

                // For monthly charts, the weekly confirmation series is rebuilt from the same
                // updated daily list. This keeps it consistent with the monthly bars.
                if (currentState.klineFreq == KlineFreq.MONTH && updatedConfirmationMap.containsKey(KlineFreq.WEEK)) {
                    updatedConfirmationMap = updatedConfirmationMap + (KlineFreq.WEEK to PeriodAligner.mergeMarketData(
                        target = updatedConfirmationMap.getValue(KlineFreq.WEEK),
                        source = updatedDaily,
                        freq = KlineFreq.WEEK
                    ).let(::trimToMaxBars))
                }

                // 4. 重新计算图表快照并更新状态
                val snapshot = loadSnapshot(
                    primaryChartData = updatedMarkets,
                    chartConfig = action.primaryChartConfig,
                    secondaryChartConfig = action.secondaryChartConfig,
                    confirmationMarkets = updatedConfirmationMap
                )
                applyUpdate(snapshot, shouldReset = true) {
                    withDataList(updatedMarkets, updatedConfirmationMap, snapshot)
                }
                return
            }
        }

        if (action.message.topic == mainTopics) {
            val incomingMarket = rawQuote.toMarketData(
                freq = currentState.klineFreq,
                adjustmentType = currentState.adjustmentType(),
                defaultMultiplier = currentState.markets.latestValueOrOne()
            )
            if (currentState.klineFreq == KlineFreq.DAY) {
                if (currentState.isLoading) {
                    return
                }

                val currentLastTime = currentState.markets.lastOrNull()?.let { formatTime(it, KlineFreq.DAY) }
                // Drops daily quotes older than the last bar. Equal times update that bar.
                if (currentLastTime != null && incomingMarket.time < currentLastTime) {
                    return
                }

                updateChart(
                    latestMarketData = incomingMarket,
                    primaryChartConfig = action.primaryChartConfig,
                    secondaryChartConfig = action.secondaryChartConfig,
                    isClosed = rawQuote.finished == true
                )
                return
            }

            // For frequencies other than DAY, the tracker decides the outcome. RECONCILE reloads
            // the whole chart instead of applying the quote.
            when (cursorTracker.onQuote(rawQuote)) {
                LiveUpdateAction.IGNORE -> Unit
                LiveUpdateAction.RECONCILE -> refreshChart(
                    primaryChartConfig = action.primaryChartConfig,
                    secondaryChartConfig = action.secondaryChartConfig
                )
                LiveUpdateAction.ACCEPT -> {
                    updateChart(
                        latestMarketData = incomingMarket,
                        primaryChartConfig = action.primaryChartConfig,
                        secondaryChartConfig = action.secondaryChartConfig,
                        isClosed = rawQuote.finished == true
                    )
                }
            }
        }
    }

    private fun ChartSnapshot.adjustmentType(): AdjustmentType {
        // Only STK uses the chosen adjustment; every other type uses NONE.
        return if (security?.type == SecurityType.STK) adjustmentType else AdjustmentType.NONE
    }

    private fun List<MarketData>?.latestValueOrOne(): Double {
        // Falls back to 1.0 when the list is null or empty, the last bar has no values, or its
        // first value is zero or negative.
        return this?.lastOrNull()?.values?.getOrNull(0)?.takeIf { it > 0.0 } ?: 1.0
    }
}
