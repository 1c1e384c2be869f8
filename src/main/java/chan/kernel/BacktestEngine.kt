/*
 * Runs a bar-by-bar backtest of a Chan-theory signal set on the first level's K lines and returns
 * summary statistics, an equity curve, a trade ledger and snapshots of the first-class trade
 * points. collectTrades replays the data one primary bar at a time. It feeds growing prefixes to
 * two reused ChanAnalyzer2 instances so each signal is found using only bars up to that point. It
 * files each new signal under the bar where it was first seen. buildReport then walks the same
 * bars, filling sells before buys through FIFO lots. computeStats condenses the ledger and equity
 * curve.
 */
package chan.kernel

import kotlin.math.floor
import kotlin.math.pow

/**
 * 回测引擎。
 * 输入缠论 K 线 + 买卖点默认配置，输出回测指标与交易流水。
 */
object BacktestEngine {
    /**
     * 执行回测并输出报告：
     * 1）收集买入/卖出点信号；2）按信号执行交易；3）按持仓与现金计算每日权益；4）输出统计与流水。
     * 核心流程：
     * （a）校验回测参数；（b）逐级确认并收集买卖信号；（c）按信号顺序执行交易；（d）生成统计、权益曲线与流水。
     */
    fun runBacktest(
        levels: List<KernelBacktestLevel>,
        primaryConfig: PrimaryChartConfig,
        secondaryConfig: SecondaryChartConfig,
        buyScope: LevelScope,
        sellScope: LevelScope,
        config: KernelBacktestConfig,
        onProgress: (Double) -> Unit,
        mode: ChanEngineMode
    ): KernelBacktestResult {
        // The first level is the primary one; an empty level list gives no markets and fails the
        // check below.
        val primaryMarkets = levels.firstOrNull()?.markets ?: emptyList()
        require(primaryMarkets.size >= 2) { "K线数量不足，无法执行回测" }
        // Parameters are checked before any analysis runs, and collectTrades finishes before
        // buildReport sees its signals.
        validateParams(config)
        return buildReport(
            primaryMarkets,
            collectTrades(levels, primaryConfig, secondaryConfig, buyScope, sellScope, config, onProgress, mode),
            config
        )
    }

    /** 校验回测参数：资金、费率、滑点、比例。 */
    private fun validateParams(config: KernelBacktestConfig) {
        require(config.initialCash.isFinite() && config.initialCash > 0.0) { "初始资金必须大于 0" }
        require(config.feeRate.isFinite() && config.feeRate >= 0.0) { "手续费率不能小于 0" }
        require(config.slippageRate.isFinite() && config.slippageRate >= 0.0) { "滑点比例不能小于 0" }
        // A NaN or infinite ratio fails isFinite, so every ratio that reaches trading lies in
        // 0..1.
        listOf(
            config.buy1CashRatio,
            config.buy2CashRatio,
            config.buy3CashRatio,
            config.sell1PositionRatio,
            config.sell2PositionRatio,
            config.sell3PositionRatio
        ).forEach { ratio ->
            require(ratio.isFinite() && ratio in 0.0..1.0) { "买卖点资金比例必须在 0 到 1 之间" }
        }
    }

    /**
     * 逐级构造“截至当前期”的历史 K 线并重算确认，收集最终可执行买卖信号。
     */
    private fun collectTrades(
        levels: List<KernelBacktestLevel>,
        primaryConfig: PrimaryChartConfig,
        secondaryConfig: SecondaryChartConfig,
        buyScope: LevelScope,
        sellScope: LevelScope,
        config: KernelBacktestConfig,
        onProgress: (Double) -> Unit,
        mode: ChanEngineMode
    ): IncrementalCausalSignals {
        val primaryLevel = levels.first()
        val primaryMarkets = primaryLevel.markets
        val higherLevels = levels.drop(1)
        // Keyed by the primary bar i at which a signal was first discovered, not by the signal's
        // own index, so a trade can never be executed before the bar that revealed it.
        val buyByIndex = linkedMapOf<Int, MutableList<KernelBacktestSignal>>()
        val sellByIndex = linkedMapOf<Int, MutableList<KernelBacktestSignal>>()
        // Keys from orderKey already filed; Set.add returning false later drops a signal that the
        // analyzer re-emits on a later bar.
        val addedBuySignalKeys = linkedSetOf<String>()
        val addedSellSignalKeys = linkedSetOf<String>()
        // Raw first-class signal ids already seen from the base analysis; each id gets exactly one
        // chance at multi-level confirmation.
        val buySignalScopeKnown = linkedSetOf<String>()
        val sellSignalScopeKnown = linkedSetOf<String>()
        // Snapshots keyed by recordKey; the first record stored for a key wins.
        val snapshotMap = linkedMapOf<String, KernelBacktestTradePointSnapshot>()
        // Starts at -1 so the first computed percentage always differs and is reported.
        var lastProgress = -1

        // 增量上下文
        val incrementalAnalyzer = ChanAnalyzer2()
        val incConfirmAnalyzer = ChanAnalyzer2()
        // Number of bars of each level fed to incConfirmAnalyzer on its last run, including the
        // primary level; used as the resume point and change index for the next run.
        val incrementalPrimaryIndexByLevel = linkedMapOf<String, Int>()
        // String end time of the last confirmation run; compared lexicographically, so all times
        // must share one format.
        var lastIncrementalEndTime: String? = null

        for (i in primaryMarkets.indices) {
            // Prefix up to and including bar i, so the analysis at step i never sees later bars.
            val primarySnapshot = primaryMarkets.subList(0, i + 1)
            // A bare 10-character date becomes that day's 23:59:59, so higher-level bars stamped
            // with the same date still compare as not later.
            val currentTime = toEndOfDay(primaryMarkets[i].time)

            // 增量重评估基础层
            val incrementalChan = incrementalAnalyzer.analyze(
                "backtest",
                listOf(TradePointConfirmationLevel(primaryLevel.levelId, primarySnapshot)),
                primaryConfig,
                secondaryConfig,
                mode,
                useSolver = false,
                changeIndices = mapOf(primaryLevel.levelId to i)
            )
            // A summary whose equal flag is false aborts the whole backtest instead of continuing
            // with diverging results.
            run {
                val summary = incrementalAnalyzer.summary
                if (summary != null && !summary.equal) {
                    throw IllegalStateException("双引擎回测结构对照不一致：${incrementalAnalyzer.summary?.differences}")
                }
            }

            // Only first-class buy points with a non-null signalId and not seen before count as
            // new this bar.
            val currentBuy1Keys = incrementalChan.buyPoints1.mapNotNull { it.signalId }
                .filter { it !in buySignalScopeKnown }.toSet()
            val currentSell1Keys = incrementalChan.sellPoints1.mapNotNull { it.signalId }
                .filter { it !in sellSignalScopeKnown }.toSet()

            // The costly multi-level confirmation runs only on bars that produce a new first-class
            // id; on other bars the value is null and no first-class points are kept.
            val incConfirmationChan: Chan? = if (currentBuy1Keys.isNotEmpty() || currentSell1Keys.isNotEmpty()) {
                val incLevels = mutableListOf<TradePointConfirmationLevel>()
                incLevels += TradePointConfirmationLevel(primaryLevel.levelId, primarySnapshot)
                higherLevels.forEach { level ->
                    var limit: Int
                    // If the current end time sorts before the previous one, the saved resume
                    // point cannot be trusted, so the scan restarts from bar 0.
                    if (lastIncrementalEndTime != null && currentTime < lastIncrementalEndTime) {
                        // 时间回退时从头扫描高级别 K 线
                        limit = 0
                    } else {
                        // Otherwise scanning resumes where the last run stopped, because earlier
                        // bars already passed the time test.
                        limit = incrementalPrimaryIndexByLevel[level.levelId] ?: 0
                    }
                    var end = limit
                    // Takes every higher-level bar that starts no later than the end of the
                    // current primary bar; a bare date is widened to 00:00:00, so a bar dated the
                    // same day is included.
                    while (end < level.markets.size && toStartOfDay(level.markets[end].time) <= currentTime) {
                        end++
                    }
                    val higherSnapshot = level.markets.subList(0, end)
                    incLevels += TradePointConfirmationLevel(level.levelId, higherSnapshot)
                }
                // Previous counts are capped at the current prefix size so a rescanned, shorter
                // level never reports a change index beyond its data.
                val incPrevCountByLevel = linkedMapOf<String, Int>()
                for (lv in incLevels) {
                    incPrevCountByLevel[lv.levelId] =
                        minOf(incrementalPrimaryIndexByLevel[lv.levelId] ?: 0, lv.markets.size)
                }
                val cc = incConfirmAnalyzer.analyze(
                    "backtest",
                    incLevels,
                    primaryConfig,
                    secondaryConfig,
                    mode,
                    buyScope,
                    sellScope,
                    useSolver = true,
                    changeIndices = incPrevCountByLevel
                )
                // Recorded only after the analysis so the next run's change indices refer to what
                // this run consumed.
                for (lv in incLevels) {
                    incrementalPrimaryIndexByLevel[lv.levelId] = lv.markets.size
                }
                lastIncrementalEndTime = currentTime
                run {
                    val summary = incConfirmAnalyzer.summary
                    if (summary != null && !summary.equal) {
                        throw IllegalStateException("双引擎回测多级确认不一致：${incConfirmAnalyzer.summary?.differences}")
                    }
                }
                cc
            } else {
                null
            }
            val confirmationChan = incConfirmationChan

            // 以基础层结果为底，一买/一卖只保留本期新出现且经多级确认的信号
            val newBuyPoints1 = confirmationChan?.buyPoints1?.filter { point ->
                currentBuy1Keys.any { point.signalId == "$it|${buyScope.name}" }
            } ?: emptyList()
            val newSellPoints1 = confirmationChan?.sellPoints1?.filter { point ->
                currentSell1Keys.any { point.signalId == "$it|${sellScope.name}" }
            } ?: emptyList()

            // Second and third class points come unchanged from the base analysis; only the
            // first-class lists are replaced by the newly confirmed ones.
            val currentChan = incrementalChan.copy(
                buyPoints1 = newBuyPoints1,
                sellPoints1 = newSellPoints1
            )
            // Keys are marked known whether or not confirmation kept them, so a first-class signal
            // rejected on its first appearance is not re-checked later.
            buySignalScopeKnown += currentBuy1Keys
            sellSignalScopeKnown += currentSell1Keys

            // Sell signals are filed before buy signals. The index filter runs before the key is
            // added, so a signal whose index is past i is not yet recorded and can be accepted on
            // a later bar if it is produced again.
            buildAltOrders(currentChan, config)
                .filter { it.index <= i }
                .filter { addedSellSignalKeys.add(orderKey(it)) }
                .forEach { s ->
                    sellByIndex.getOrPut(i) { mutableListOf() }.add(s)
                    // Snapshots are taken only for first-class signals, matched back to the
                    // confirmed point by signalId.
                    if (s.label.endsWith("1S") && s.signalId != null) {
                        currentChan.sellPoints1.firstOrNull { it.signalId == s.signalId }?.let { point ->
                            toAltTradeRecord(point, "1S")?.let { record ->
                                val key = recordKey(record)
                                if (!snapshotMap.containsKey(key)) {
                                    snapshotMap[key] = record
                                }
                            }
                        }
                    }
                }

            buildOrders(currentChan, config)
                .filter { it.index <= i }
                .filter { addedBuySignalKeys.add(orderKey(it)) }
                .forEach { s ->
                    buyByIndex.getOrPut(i) { mutableListOf() }.add(s)
                    if (s.label.endsWith("1B") && s.signalId != null) {
                        currentChan.buyPoints1.firstOrNull { it.signalId == s.signalId }?.let { point ->
                            toTradeRecord(point, "1B")?.let { record ->
                                val key = recordKey(record)
                                if (!snapshotMap.containsKey(key)) {
                                    snapshotMap[key] = record
                                }
                            }
                        }
                    }
                }
            // Progress runs from just above 0.1 to 0.9 across the loop; with 10 bars, i = 0 gives
            // 0.1 + 0.1 * 0.8 = 0.18 and the last bar gives 0.9.
            val p = 0.1 + (i + 1).toDouble() / primaryMarkets.size * 0.8
            val pct = (p * 100).toInt()
            // The callback fires only when the whole-number percentage changes, which limits calls
            // on long series.
            if (pct != lastProgress) {
                lastProgress = pct
                onProgress(p)
            }
        }

        // 主图有任一元素可见时，回测结束后为每根主级别 K 线填充 chanMarketData
        if (primaryConfig.pen.visible || primaryConfig.segment.visible ||
            primaryConfig.penPivot.visible || primaryConfig.segmentPivot.visible ||
            primaryConfig.fibonacciVisible || primaryConfig.buy1PointVisible ||
            primaryConfig.buy2PointVisible || primaryConfig.buy3PointVisible ||
            primaryConfig.sell1PointVisible || primaryConfig.sell2PointVisible ||
            primaryConfig.sell3PointVisible
        ) {
            // Writes into the caller's MarketData objects, using marks from the base analyzer
            // after it has seen every primary bar.
            primaryMarkets.forEachIndexed { idx, market ->
                market.chanMarketData = incrementalAnalyzer.findMark(primaryLevel.levelId, idx)
            }
        }

        // Mutable per-bar lists are copied into read-only lists for the result.
        return IncrementalCausalSignals(
            buySignalsByIndex = buyByIndex.mapValues { it.value.toList() },
            sellSignalsByIndex = sellByIndex.mapValues { it.value.toList() },
            tradePointSnapshots = snapshotMap.values.toList()
        )
    }

    /**
     * 构造买入信号（1B/2B/3B）：
     * - 1B：按可执行索引落地，并带上可执行价格与时间；2B/3B：只取 finished 的点，按 index 落地成单。
     * 核心流程：
     * （a）按各买点资金比例是否大于 0 决定是否纳入；（b）按来源范围过滤；（c）按索引排序。
     */
    private fun buildOrders(chan: Chan, config: KernelBacktestConfig): List<KernelBacktestSignal> {
        val result = mutableListOf<KernelBacktestSignal>()
        // A ratio of exactly 0 turns that buy class off entirely.
        if (config.buy1CashRatio > 0.0) {
            // First-class buys land on actionableAtIndex and carry its price and time; points
            // without an actionable index are skipped.
            result.addAll(
                chan.buyPoints1.mapNotNull { point ->
                    point.actionableAtIndex?.let { index ->
                        KernelBacktestSignal(
                            index = index,
                            label = "${strokeTypeName(point.source)}：1B",
                            source = point.source,
                            capitalRatio = config.buy1CashRatio,
                            actionablePrice = point.actionablePrice,
                            actionableAtTime = point.actionableAtTime,
                            signalId = point.signalId
                        )
                    }
                }
            )
        }
        // Second and third class buys use the structural index and carry no price or time, so
        // buildReport fills them at the bar close.
        if (config.buy2CashRatio > 0.0) {
            result.addAll(
                chan.buyPoints2.filter { it.finished }.map { point ->
                    KernelBacktestSignal(point.index, "${strokeTypeName(point.source)}：2B", point.source, config.buy2CashRatio)
                }
            )
        }
        if (config.buy3CashRatio > 0.0) {
            result.addAll(
                chan.buyPoints3.filter { it.finished }.map { point ->
                    KernelBacktestSignal(point.index, "${strokeTypeName(point.source)}：3B", point.source, config.buy3CashRatio)
                }
            )
        }
        // The sort is stable, so signals with equal index keep their class order of 1B, 2B, 3B.
        return result
            .filter { config.sourceScope.matches(it.source) }
            .sortedWith(compareBy(KernelBacktestSignal::index))
    }

    /**
     * 构造卖出信号（1S/2S/3S）：
     * - 1S：按可执行索引落地，并带上可执行价格与时间；2S/3S：只取 finished 的点，按 index 落地成单。
     * 核心流程：
     * （a）按各卖点仓位比例是否大于 0 决定是否纳入；（b）按来源范围过滤；（c）按索引排序。
     */
    private fun buildAltOrders(chan: Chan, config: KernelBacktestConfig): List<KernelBacktestSignal> {
        val result = mutableListOf<KernelBacktestSignal>()
        // Mirrors buildOrders for sell points, with position ratios taking the place of cash
        // ratios.
        if (config.sell1PositionRatio > 0.0) {
            result.addAll(
                chan.sellPoints1.mapNotNull { point ->
                    point.actionableAtIndex?.let { index ->
                        KernelBacktestSignal(
                            index = index,
                            label = "${strokeTypeName(point.source)}：1S",
                            source = point.source,
                            capitalRatio = config.sell1PositionRatio,
                            actionablePrice = point.actionablePrice,
                            actionableAtTime = point.actionableAtTime,
                            signalId = point.signalId
                        )
                    }
                }
            )
        }
        if (config.sell2PositionRatio > 0.0) {
            result.addAll(
                chan.sellPoints2.filter { it.finished }.map { point ->
                    KernelBacktestSignal(point.index, "${strokeTypeName(point.source)}：2S", point.source, config.sell2PositionRatio)
                }
            )
        }
        if (config.sell3PositionRatio > 0.0) {
            result.addAll(
                chan.sellPoints3.filter { it.finished }.map { point ->
                    KernelBacktestSignal(point.index, "${strokeTypeName(point.source)}：3S", point.source, config.sell3PositionRatio)
                }
            )
        }
        // The sort is stable, so equal-index sells keep the order 1S, 2S, 3S.
        return result
            .filter { config.sourceScope.matches(it.source) }
            .sortedBy { it.index }
    }

    /**
     * 根据买卖信号、持仓与手续费生成交易流水与完整统计：
     * 按买卖点 index 顺序执行成交、更新现金和持仓；
     * 每完成一笔成交点追加流水记录，最终输出交易列表与统计摘要。
     * 核心流程：
     * （a）逐期先处理卖点再处理买点；（b）每期末记录权益点；（c）尾期强平并收尾。
     */
    private fun buildReport(
        markets: List<MarketData>,
        signals: IncrementalCausalSignals,
        config: KernelBacktestConfig
    ): KernelBacktestResult {
        val list = mutableListOf<KernelBacktestTrade>()
        val equityPoints = mutableListOf<KernelBacktestEquityPoint>()
        val positions = mutableListOf<PositionLot>()
        var cash = config.initialCash

        // Sells run before buys on each bar, so cash freed by a sale can fund a buy on the same
        // bar.
        markets.forEachIndexed { i, m ->
            signals.sellSignalsByIndex[i].orEmpty().forEach { s ->
                val price = s.actionablePrice ?: m.close
                val time = s.actionableAtTime ?: m.time
                cash = applyFill(
                    positions,
                    list,
                    i,
                    time,
                    price * (1.0 - config.slippageRate),
                    m.close,
                    s,
                    config.feeRate,
                    cash,
                    config.initialCash
                )
            }
            signals.buySignalsByIndex[i].orEmpty().forEach { s ->
                val price = (s.actionablePrice ?: m.close) * (1.0 + config.slippageRate)
                // The ratio applies to the cash left at that moment, so two 0.5 buys on one bar
                // with 100000 cash use about 50000 and then about 25000.
                val capital = cash * s.capitalRatio.coerceIn(0.0, 1.0)
                // Shares are chosen so that price plus fee fits in the capital, then floored to
                // whole hundreds; 50000 at 10.01 with fee 0.0003 gives about 4993.5, which becomes
                // 4900.
                val shares = floorToHundred(capital / (price * (1.0 + config.feeRate)))
                // Too little capital for one lot of 100, or a non-positive price, skips the signal
                // without a ledger row.
                if (price <= 0.0 || capital <= 0.0 || shares <= 0.0) {
                    return@forEach
                }
                val amount = shares * price
                // The buy fee is folded into the lot's cost basis, so it is subtracted again when
                // realized profit is computed on sale.
                val costBasis = amount + amount * config.feeRate
                cash -= costBasis
                // New lots go to the end of the list, which gives the FIFO order that applyFill
                // consumes.
                positions.add(PositionLot(shares, costBasis))
                val time = s.actionableAtTime ?: m.time
                appendLedgerRow(list, i, time, "买入", s.label, shares, price, amount, cash, positions.sumOf { it.shares }, m.close, config.initialCash, 0.0)
            }
            // Equity is marked at the bar close after that bar's trades.
            equityPoints.add(KernelBacktestEquityPoint(i, m.time, cash + positions.sumOf { it.shares } * m.close))
        }
        // Buys and sells always move whole hundreds, so a ratio of 1.0 here clears every remaining
        // share.
        if (positions.sumOf { it.shares } > 0.0) {
            val lastIndex = markets.lastIndex
            val lastMarket = markets[lastIndex]
            cash = applyFill(
                positions,
                list,
                lastIndex,
                lastMarket.time,
                lastMarket.close * (1.0 - config.slippageRate),
                lastMarket.close,
                KernelBacktestSignal(lastIndex, "期末平仓", TradePointSource.PEN, 1.0),
                config.feeRate,
                cash,
                config.initialCash
            )
            // The last equity point is overwritten with post-liquidation cash so the curve ends at
            // the value computeStats reports.
            equityPoints[equityPoints.lastIndex] = equityPoints.last().copy(equity = cash)
        }

        return KernelBacktestResult(
            markets = markets,
            tradePointSnapshots = signals.tradePointSnapshots,
            summary = computeStats(config.initialCash, cash, markets, equityPoints, list),
            equityCurve = equityPoints,
            trades = list
        )
    }

    /**
     * 执行一次卖出/平仓成交，按持仓成本扣减已实现盈亏并写入流水。
     * 核心流程：
     * （a）按仓位比例确定卖出股数并校验价格/数量；（b）按先进先出剥离持仓成本；（c）记账并追加流水。
     */
    private fun applyFill(
        positions: MutableList<PositionLot>,
        list: MutableList<KernelBacktestTrade>,
        index: Int,
        time: String,
        price: Double,
        close: Double,
        signal: KernelBacktestSignal,
        fee: Double,
        cash: Double,
        initialCash: Double
    ): Double {
        val totalShares = positions.sumOf { it.shares }
        // Example: 500 shares at ratio 0.5 gives 250, floored to 200; the cap keeps rounding from
        // ever exceeding the holding.
        val shares = floorToHundred((totalShares * signal.capitalRatio.coerceIn(0.0, 1.0)).coerceAtMost(totalShares))
        // Nothing to sell, or a non-positive price, leaves cash unchanged and writes no ledger
        // row.
        if (price <= 0.0 || shares <= 0.0) {
            return cash
        }
        var remaining = shares
        val consumedLots = mutableListOf<MatchedLot>()
        val iterator = positions.iterator()
        // Consumes the oldest lots first until the requested shares are met.
        while (iterator.hasNext() && remaining > 0.0) {
            val lot = iterator.next()
            val sold = minOf(lot.shares, remaining)
            // Cost is split in proportion to shares: selling 200 of a 300-share lot costing 3009
            // takes 2006.
            val costBasis = if (lot.shares > 0.0) lot.costBasis * sold / lot.shares else 0.0
            consumedLots.add(MatchedLot(sold, costBasis))
            lot.shares -= sold
            lot.costBasis -= costBasis
            remaining -= sold
            // The small tolerance removes lots left with a floating-point remainder instead of
            // zero.
            if (lot.shares <= 1e-8) {
                iterator.remove()
            }
        }
        val actualShares = consumedLots.sumOf { it.shares }
        if (actualShares <= 0.0) {
            return cash
        }
        val amount = actualShares * price
        val fees = amount * fee
        // The sell fee is taken from the proceeds.
        val newCash = cash + amount - fees
        // Only the end-of-period liquidation keeps its own label as direction; every other fill is
        // recorded as a sale.
        val direction = if (signal.label == "期末平仓") signal.label else "卖出"
        appendLedgerRow(
            list,
            index,
            time,
            direction,
            signal.label,
            actualShares,
            price,
            amount,
            newCash,
            positions.sumOf { it.shares },
            close,
            initialCash,
            amount - fees - consumedLots.sumOf { it.costBasis }
        )
        return newCash
    }

    /** 追加单笔流水记录，并计算持仓市值、权益与收益。 */
    private fun appendLedgerRow(
        list: MutableList<KernelBacktestTrade>,
        index: Int,
        time: String,
        direction: String,
        signal: String,
        shares: Double,
        price: Double,
        amount: Double,
        cash: Double,
        positionShares: Double,
        close: Double,
        initialCash: Double,
        realizedProfit: Double
    ) {
        // Holdings are valued at the bar close, not at the fill price, so equity in a row reflects
        // that bar's close.
        val marketValue = positionShares * close
        val equity = cash + marketValue
        list.add(
            KernelBacktestTrade(
                sequence = list.size + 1,
                index = index,
                time = time,
                direction = direction,
                signal = signal,
                quantity = shares,
                price = price,
                amount = amount,
                currentReturnRate = if (initialCash > 0.0) (equity - initialCash) / initialCash else 0.0,
                currentProfit = equity - initialCash,
                positionShares = positionShares,
                positionMarketValue = marketValue,
                cashBalance = cash,
                totalAssets = equity,
                realizedProfit = realizedProfit
            )
        )
    }

    /**
     * 汇总回测整体指标（收益率、年化收益、最大回撤、卖出/买入统计）。
     * 核心流程：
     * （a）计算总收益率与年化收益率；（b）扫描权益曲线计算最大回撤；（c）按卖出成交统计胜率与盈亏比。
     */
    private fun computeStats(
        initialCash: Double,
        finalEquity: Double,
        markets: List<MarketData>,
        equityCurve: List<KernelBacktestEquityPoint>,
        trades: List<KernelBacktestTrade>
    ): KernelBacktestSummary {
        val totalReturnRate = if (initialCash > 0.0) finalEquity / initialCash - 1.0 else 0.0
        // At least one day, so the exponent below never divides by zero.
        val days = spanDays(markets).coerceAtLeast(1)
        // Compounds the whole-period growth to a 365-day year: a growth of 1.1 over 730 days gives
        // 1.1^0.5 - 1, about 0.0488.
        val annualizedReturnRate = if (initialCash > 0.0) (finalEquity / initialCash).pow(365.0 / days) - 1.0 else 0.0
        // Drawdown stays at 0 or below: equity 120 followed by 90 gives 90 / 120 - 1 = -0.25.
        var peak = 0.0
        var maxDrawdownRate = 0.0
        equityCurve.forEach { p ->
            if (p.equity > peak) {
                peak = p.equity
            }
            if (peak > 0.0) {
                maxDrawdownRate = minOf(maxDrawdownRate, p.equity / peak - 1.0)
            }
        }
        // Every non-buy row counts, including the end-of-period liquidation.
        val sellTrades = trades.filter { it.direction != "买入" }
        val grossProfit = sellTrades.filter { it.realizedProfit > 0.0 }.sumOf { it.realizedProfit }
        val grossLoss = -sellTrades.filter { it.realizedProfit < 0.0 }.sumOf { it.realizedProfit }
        return KernelBacktestSummary(
            initialCash = initialCash,
            finalEquity = finalEquity,
            totalReturn = totalReturnRate,
            annualizedReturn = annualizedReturnRate,
            maxDrawdown = maxDrawdownRate,
            tradeCount = trades.size,
            winRate = if (sellTrades.isEmpty()) 0.0 else sellTrades.count { it.realizedProfit > 0.0 }.toDouble() / sellTrades.size,
            profitFactor = if (grossLoss > 0.0) grossProfit / grossLoss else if (grossProfit > 0.0) Double.POSITIVE_INFINITY else 0.0
        )
    }

    private fun spanDays(markets: List<MarketData>): Int {
        // Only the first 10 characters are parsed, so time suffixes after the date are ignored.
        val start = markets.firstOrNull()?.time?.take(10)?.toIsoDate()
        val end = markets.lastOrNull()?.time?.take(10)?.toIsoDate()
        // If either end cannot be parsed, the bar count is used as the span.
        return if (start != null && end != null) (end - start).toInt().coerceAtLeast(1) else markets.size
    }

    /** 将 yyyy-MM-dd 转为按公历推算的连续日序号，格式不合法时返回 null。 */
    private fun String.toIsoDate(): Long? {
        // Converts a date to a continuous day count so the difference of two results is the number
        // of days between them.
        val parts = split('-')
        if (parts.size != 3) return null
        val y = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull()?.takeIf { it in 1..12 } ?: return null
        val d = parts[2].toIntOrNull()?.takeIf { it in 1..31 } ?: return null
        // January and February count as the last months of the previous year, so a leap day falls
        // at the end of the shifted year.
        val year = if (m <= 2) y - 1 else y
        val era = year.floorDiv(400)
        val yearOfEra = year - era * 400
        // Shifts months so March is 0 and February is 11.
        val month = m + if (m > 2) -3 else 9
        // Days before the month within the shifted year: month 0 gives 0, month 1 gives 31, month
        // 2 gives 61.
        val dayOfYear = (153 * month + 2) / 5 + d - 1
        // Each 400-year era holds 146097 days; the inner term adds leap days within the era.
        return era * 146097L + (yearOfEra * 365 + yearOfEra / 4 - yearOfEra / 100 + dayOfYear)
    }

    /** 按 100 股整手向下取整，不足 100 视为 0。 */
    private fun floorToHundred(value: Double): Double = if (value < 100.0) 0.0 else floor(value / 100.0) * 100.0

    /**
     * PEN maps to one label and every other source maps to the other.
     */
    private fun strokeTypeName(source: TradePointSource): String = if (source == TradePointSource.PEN) "笔" else "段"

    /** 持仓 lot：用于 FIFO 成本核算。 */
    private data class PositionLot(
        var shares: Double,
        var costBasis: Double
    )

    /** 单笔成交对应的成本拆分。 */
    private data class MatchedLot(
        val shares: Double,
        val costBasis: Double
    )

    /**
     * Second and third class signals have no signalId, so they dedupe on source, label and index,
     * and the same point re-emitted on later bars is filed only once.
     */
    private fun orderKey(signal: KernelBacktestSignal): String =
        signal.signalId ?: "${signal.source.name}|${signal.label}|${signal.index}"

    /**
     * Only bare 10-character dates are widened; full timestamps pass through unchanged.
     */
    private fun toEndOfDay(date: String): String =
        if (date.length == 10) "$date 23:59:59" else date

    private fun toStartOfDay(date: String): String =
        if (date.length == 10) "$date 00:00:00" else date

    /**
     * Returns null unless the actionable index, time and price are all present, so only executable
     * first-class buys are snapshotted.
     */
    private fun toTradeRecord(point: BuyPoint, type: String): KernelBacktestTradePointSnapshot? {
        val actionableAtIndex = point.actionableAtIndex
        val actionableAtTime = point.actionableAtTime
        val actionablePrice = point.actionablePrice
        if (actionableAtIndex == null || actionableAtTime == null || actionablePrice == null) return null
        return KernelBacktestTradePointSnapshot(
            type = type,
            structuralIndex = point.index,
            pivotIndex = point.pivotIndex,
            divergenceTypes = point.divergenceTypes.map { it.name },
            finished = point.finished,
            source = point.source.name,
            confirmedAtIndex = point.confirmedAtIndex,
            actionableAtIndex = actionableAtIndex,
            actionableAtTime = actionableAtTime,
            actionablePrice = actionablePrice,
            confirmationLevelId = point.confirmationLevelId,
            confirmationScope = point.confirmationScope,
            signalId = point.signalId
        )
    }

    /**
     * Same rule as toTradeRecord, applied to sell points.
     */
    private fun toAltTradeRecord(point: SellPoint, type: String): KernelBacktestTradePointSnapshot? {
        val actionableAtIndex = point.actionableAtIndex
        val actionableAtTime = point.actionableAtTime
        val actionablePrice = point.actionablePrice
        if (actionableAtIndex == null || actionableAtTime == null || actionablePrice == null) return null
        return KernelBacktestTradePointSnapshot(
            type = type,
            structuralIndex = point.index,
            pivotIndex = point.pivotIndex,
            divergenceTypes = point.divergenceTypes.map { it.name },
            finished = point.finished,
            source = point.source.name,
            confirmedAtIndex = point.confirmedAtIndex,
            actionableAtIndex = actionableAtIndex,
            actionableAtTime = actionableAtTime,
            actionablePrice = actionablePrice,
            confirmationLevelId = point.confirmationLevelId,
            confirmationScope = point.confirmationScope,
            signalId = point.signalId
        )
    }

    /**
     * Falls back to a composite of type, source, indices and actionable index when no signalId
     * exists.
     */
    private fun recordKey(record: KernelBacktestTradePointSnapshot): String =
        record.signalId
            ?: "${record.type}|${record.source}|${record.structuralIndex}|${record.pivotIndex}|${record.actionableAtIndex}"
}
