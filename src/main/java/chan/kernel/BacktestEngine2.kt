/*
 * Runs a long-only backtest on the first level's bars in two passes. The first pass replays the
 * chart analysis on every growing prefix of bars and records the bar on which each buy or sell
 * order is discovered. The second pass walks the bars again and fills that bar's sells before its
 * buys, with slippage, fees and 100-share lots. Holdings are a first-in-first-out list of lots
 * whose cost is split pro rata on partial sells, which gives each sale a realized profit. Shares
 * still held after the last bar are sold at its close, and the summary comes from the final cash,
 * the per-bar equity curve and the trade list.
 */
package chan.kernel

import kotlin.math.min
import kotlin.math.pow

object BacktestEngine2 {
    /**
     * The first entry of levels is the traded series and also the basis of the replay; any further
     * levels serve only to confirm first-class points. Invalid input fails through require before
     * the costly replay starts.
     */
    fun runBacktest(
        levels: List<KernelBacktestLevel>,
        primaryConfig: PrimaryChartConfig,
        secondaryConfig: SecondaryChartConfig,
        buyScope: LevelScope,
        sellScope: LevelScope,
        config: KernelBacktestConfig,
        onProgress: (Double) -> Unit
    ): KernelBacktestResult {
        // With an empty levels list this yields no bars, so the require below fails before
        // computeSignalSets can call levels.first().
        val klines = levels.firstOrNull()?.markets ?: emptyList()
        require(klines.size >= 2) { "K线数量不足，无法执行回测" }
        validateConfig(config)

        val signals = computeSignalSets(levels, primaryConfig, secondaryConfig, buyScope, sellScope, config, onProgress)
        return simulate(klines, signals, config)
    }

    /**
     * One buy fill. shares and costBasis shrink together on partial sells, and costBasis includes
     * the buy fee.
     */
    private data class PositionLot(var shares: Double, var costBasis: Double)
    /**
     * The part of a lot consumed by one sale, with the share of cost allocated to it.
     */
    private data class MatchedLot(val shares: Double, val costBasis: Double)

    /**
     * isFinite is what rejects infinities, which the range checks alone would let through. A ratio
     * of 0 passes and switches that signal type off in the order builders.
     */
    private fun validateConfig(config: KernelBacktestConfig) {
        require(config.initialCash.isFinite() && config.initialCash > 0.0) { "初始资金必须大于 0" }
        require(config.feeRate.isFinite() && config.feeRate >= 0.0) { "手续费率不能小于 0" }
        require(config.slippageRate.isFinite() && config.slippageRate >= 0.0) { "滑点比例不能小于 0" }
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

    // Replays the analysis bar by bar, so a signal is only taken from the bar on which it first appears.
    private fun computeSignalSets(
        levels: List<KernelBacktestLevel>,
        primaryConfig: PrimaryChartConfig,
        secondaryConfig: SecondaryChartConfig,
        buyScope: LevelScope,
        sellScope: LevelScope,
        config: KernelBacktestConfig,
        onProgress: (Double) -> Unit
    ): IncrementalCausalSignals {
        val primaryLevel = levels.first()
        val primaryKlines = primaryLevel.markets
        val higherLevels = levels.drop(1)
        // Keyed by the replayed bar on which an order was discovered, not by the order's own
        // index, so an order actionable at an earlier bar is filled at its discovery bar.
        val buyByIndex = LinkedHashMap<Int, MutableList<KernelBacktestSignal>>()
        val sellByIndex = LinkedHashMap<Int, MutableList<KernelBacktestSignal>>()
        // Order keys already emitted (see signalKey), so an order is only emitted once even though
        // 2B/3B points reappear in every later prefix.
        val buyOrderSeen = LinkedHashSet<String>()
        val sellOrderSeen = LinkedHashSet<String>()
        // Raw first-class signal IDs already examined. An ID is added on the bar it first appears
        // whether or not it is confirmed, so a rejected signal is never checked again.
        val buySeen = LinkedHashSet<String>()
        val sellSeen = LinkedHashSet<String>()
        // Snapshot for each first-class point that produced an order; the first one stored under a
        // key is kept.
        val snapshotsById = LinkedHashMap<String, KernelBacktestTradePointSnapshot>()

        // Progress is reported only when its whole percent changes, which limits callbacks to
        // about 81 over the run.
        var lastPercent = -1
        primaryKlines.indices.forEach { index ->
            val primarySlice = primaryKlines.subList(0, index + 1)
            // A date-only bar time becomes the last second of that day, so higher-level bars
            // stamped that same day count as already started.
            val partialEndTime = toEndOfDay(primaryKlines[index].time)
            val chan = ChanAnalyzer3.analyze(primarySlice, primaryConfig, secondaryConfig)
            // Points without a signalId never enter this set and can never produce a 1B order.
            val newBuy = chan.buyPoints1.mapNotNull { it.signalId }.filter { it !in buySeen }.toSet()
            val newSell = chan.sellPoints1.mapNotNull { it.signalId }.filter { it !in sellSeen }.toSet()
            // The multi-level confirmation runs only on bars that reveal a new raw first-class
            // point, which skips it on most bars.
            val confirmedAnalysis = if (newBuy.isNotEmpty() || newSell.isNotEmpty()) {
                val levelsArgs = ArrayList<TradePointConfirmationLevel>(1 + higherLevels.size)
                levelsArgs.add(TradePointConfirmationLevel(primaryLevel.levelId, primarySlice))
                higherLevels.forEach { level ->
                    val levelSlice = level.markets.takeWhile { toStartOfDay(it.time) <= partialEndTime }
                    levelsArgs.add(TradePointConfirmationLevel(level.levelId, levelSlice))
                }
                KernelCalculator.calculate(levelsArgs, primaryConfig, secondaryConfig, buyScope, sellScope)
            } else {
                null
            }
            // Confirmed IDs carry a "|" plus the scope name, e.g. raw ID x under scope S matches
            // x|S, so only points first seen on this bar are kept.
            val newConfirmedBuys = (confirmedAnalysis?.buyPoints1 ?: emptyList()).filter { point ->
                newBuy.any { signalId -> point.signalId == "$signalId|${buyScope.name}" }
            }
            val newConfirmedSells = (confirmedAnalysis?.sellPoints1 ?: emptyList()).filter { point ->
                newSell.any { signalId -> point.signalId == "$signalId|${sellScope.name}" }
            }
            // First-class points are replaced by the newly confirmed ones, while the second- and
            // third-class lists stay as the raw prefix analysis produced them.
            val chanWithNewSignals = chan.copy(
                buyPoints1 = newConfirmedBuys,
                sellPoints1 = newConfirmedSells
            )
            buySeen.addAll(newBuy)
            sellSeen.addAll(newSell)
            // Orders whose index lies beyond the replayed bar are dropped before sellOrderSeen
            // records them, so a 2S/3S order seen again in a later prefix can still be taken.
            val newSellOrders = buildSellOrders(chanWithNewSignals, config)
                .filter { it.index <= index }
                .filter { sellOrderSeen.add(signalKey(it)) }
            newSellOrders.forEach { order ->
                sellByIndex.getOrPut(index) { ArrayList() }.add(order)
                // Snapshots exist only for first-class orders, recognized by the label suffix that
                // buildSellOrders writes.
                if (order.label.endsWith("1S") && order.signalId != null) {
                    chanWithNewSignals.sellPoints1.firstOrNull { it.signalId == order.signalId }?.toSellRecord("1S")?.let { record ->
                        val key = recordKey(record)
                        if (!snapshotsById.containsKey(key)) snapshotsById[key] = record
                    }
                }
            }
            // Buy orders are found the same way as the sells above.
            val newBuyOrders = buildBuyOrders(chanWithNewSignals, config)
                .filter { it.index <= index }
                .filter { buyOrderSeen.add(signalKey(it)) }
            newBuyOrders.forEach { order ->
                buyByIndex.getOrPut(index) { ArrayList() }.add(order)
                if (order.label.endsWith("1B") && order.signalId != null) {
                    chanWithNewSignals.buyPoints1.firstOrNull { it.signalId == order.signalId }?.toBuyRecord("1B")?.let { record ->
                        val key = recordKey(record)
                        if (!snapshotsById.containsKey(key)) snapshotsById[key] = record
                    }
                }
            }

            // Maps the replay onto 0.1..0.9, e.g. 200 bars at index 99 gives 0.1 + 0.5 × 0.8 =
            // 0.5.
            val progress = 0.1 + ((index + 1).toDouble() / primaryKlines.size.toDouble()) * 0.8
            val percent = (progress * 100.0).toInt()
            if (percent != lastPercent) {
                lastPercent = percent
                onProgress(progress)
            }
        }
        return IncrementalCausalSignals(
            buySignalsByIndex = buyByIndex.mapValues { it.value.toList() },
            sellSignalsByIndex = sellByIndex.mapValues { it.value.toList() },
            tradePointSnapshots = snapshotsById.values.toList()
        )
    }

    private fun simulate(
        klines: List<MarketData>,
        signals: IncrementalCausalSignals,
        config: KernelBacktestConfig
    ): KernelBacktestResult {
        // Mutable state of the simulation: the trade log, one equity point per bar, cash, and open
        // lots in buy order.
        val trades = ArrayList<KernelBacktestTrade>()
        val equityCurve = ArrayList<KernelBacktestEquityPoint>()
        var cash = config.initialCash
        val openLots = ArrayList<PositionLot>()

        klines.indices.forEach { index ->
            val kline = klines[index]
            // Sells run before buys on each bar, so shares bought on a bar cannot be sold on that
            // same bar. The fill price is the signal's actionable price, or the close if there is
            // none, lowered by slippage.
            signals.sellSignalsByIndex[index].orEmpty().forEach { signal ->
                val price = (signal.actionablePrice ?: kline.close) * (1.0 - config.slippageRate)
                val tradeTime = signal.actionableAtTime ?: kline.time
                cash = sellFromLots(
                    lots = openLots,
                    trades = trades,
                    index = index,
                    tradeTime = tradeTime,
                    price = price,
                    latestClose = kline.close,
                    signal = signal,
                    feeRate = config.feeRate,
                    currentCash = cash,
                    initialCash = config.initialCash
                )
            }
            signals.buySignalsByIndex[index].orEmpty().forEach { signal ->
                val spendCash = cash * signal.capitalRatio.coerceIn(0.0, 1.0)
                val basePrice = signal.actionablePrice ?: kline.close
                val price = basePrice * (1.0 + config.slippageRate)
                // The negated test also skips NaN values.
                if (!(price > 0.0 && spendCash > 0.0)) return@forEach
                // Sizes the order so shares plus fee fit in spendCash, then rounds down to 100s.
                // E.g. 10000 cash at price 9.9 with fee 0.001 gives 10000 / 9.9099 ≈ 1009.1, so
                // 1000 shares: gross 9900, fee 9.9, cost 9909.9.
                val targetShares = floorToHundred(spendCash / (price * (1.0 + config.feeRate)))
                if (!(targetShares > 0.0)) return@forEach
                val grossAmount = targetShares * price
                val fee = grossAmount * config.feeRate
                val appliedCost = grossAmount + fee
                cash -= appliedCost
                // Storing the fee in costBasis makes realized profit net of both the buy fee and
                // the sell fee.
                openLots.add(PositionLot(targetShares, appliedCost))
                addTradeRecord(
                    trades = trades,
                    index = index,
                    time = signal.actionableAtTime ?: kline.time,
                    direction = "买入",
                    signal = signal.label,
                    quantity = targetShares,
                    price = price,
                    amount = grossAmount,
                    cashAfter = cash,
                    shares = totalShares(openLots),
                    close = kline.close,
                    initialCash = config.initialCash,
                    realizedProfit = 0.0
                )
            }
            // Equity is marked at the bar's close after that bar's trades.
            equityCurve.add(KernelBacktestEquityPoint(index, kline.time, cash + (totalShares(openLots) * kline.close)))
        }

        // Every buy and every sale is a multiple of 100 shares, so this closing sale at ratio 1.0
        // sells everything, and its label makes sellFromLots record it under that label as the
        // direction.
        if (totalShares(openLots) > 0.0) {
            val lastIndex = klines.lastIndex
            val lastKline = klines[lastIndex]
            cash = sellFromLots(
                lots = openLots,
                trades = trades,
                index = lastIndex,
                tradeTime = lastKline.time,
                price = lastKline.close * (1.0 - config.slippageRate),
                latestClose = lastKline.close,
                signal = KernelBacktestSignal(
                    index = lastIndex,
                    label = "期末平仓",
                    source = TradePointSource.PEN,
                    capitalRatio = 1.0,
                    actionablePrice = null,
                    actionableAtTime = null,
                    signalId = null
                ),
                feeRate = config.feeRate,
                currentCash = cash,
                initialCash = config.initialCash
            )
            // With no shares left, equity equals cash, so the last point is overwritten to match
            // the final result exactly.
            equityCurve[equityCurve.lastIndex] = equityCurve.last().copy(equity = cash)
        }

        return KernelBacktestResult(
            markets = klines,
            tradePointSnapshots = signals.tradePointSnapshots,
            summary = computeStats(config.initialCash, cash, klines, equityCurve, trades),
            equityCurve = equityCurve,
            trades = trades
        )
    }

    /**
     * Sells a fraction of the whole holding, oldest lots first, and returns the new cash. Cash is
     * returned unchanged, with no trade recorded, when nothing can be sold.
     */
    private fun sellFromLots(
        lots: MutableList<PositionLot>,
        trades: MutableList<KernelBacktestTrade>,
        index: Int,
        tradeTime: String,
        price: Double,
        latestClose: Double,
        signal: KernelBacktestSignal,
        feeRate: Double,
        currentCash: Double,
        initialCash: Double
    ): Double {
        val totalOpen = totalShares(lots)
        // E.g. 1500 shares held at ratio 0.5 gives 750 desired shares, floored to 700.
        val desiredShares = totalOpen * signal.capitalRatio.coerceIn(0.0, 1.0)
        val targetSellShares = floorToHundred(desiredShares.coerceAtMost(totalOpen))
        if (price <= 0.0 || targetSellShares <= 0.0) return currentCash
        val matched = ArrayList<MatchedLot>()
        var remaining = targetSellShares
        val iterator = lots.iterator()
        // Lots are consumed first-in-first-out.
        while (iterator.hasNext() && remaining > 0.0) {
            val lot = iterator.next()
            val sellShares = min(lot.shares, remaining)
            // Pro rata cost, e.g. selling 700 of a 1000-share lot costing 9909.9 allocates 6936.93
            // and leaves 2972.97 on the lot.
            val allocatedCost = if (lot.shares > 0.0) lot.costBasis * sellShares / lot.shares else 0.0
            matched.add(MatchedLot(sellShares, allocatedCost))
            lot.shares -= sellShares
            lot.costBasis -= allocatedCost
            remaining -= sellShares
            // The tolerance removes lots left with only floating-point residue.
            if (lot.shares <= 1e-8) iterator.remove()
        }
        val actualShares = matched.sumOf { it.shares }
        if (actualShares <= 0.0) return currentCash
        val grossProceeds = actualShares * price
        val sellFee = grossProceeds * feeRate
        val newCash = currentCash + grossProceeds - sellFee
        // Net proceeds minus the cost allocated from all matched lots.
        val realizedProfit = grossProceeds - sellFee - matched.sumOf { it.costBasis }
        val direction = if (signal.label == "期末平仓") signal.label else "卖出"
        addTradeRecord(
            trades = trades,
            index = index,
            time = tradeTime,
            direction = direction,
            signal = signal.label,
            quantity = actualShares,
            price = price,
            amount = grossProceeds,
            cashAfter = newCash,
            shares = totalShares(lots),
            close = latestClose,
            initialCash = initialCash,
            realizedProfit = realizedProfit
        )
        return newCash
    }

    /**
     * Appends one log row. Profit and return include unrealized value marked at the bar's close,
     * not at the fill price.
     */
    private fun addTradeRecord(
        trades: MutableList<KernelBacktestTrade>,
        index: Int,
        time: String,
        direction: String,
        signal: String,
        quantity: Double,
        price: Double,
        amount: Double,
        cashAfter: Double,
        shares: Double,
        close: Double,
        initialCash: Double,
        realizedProfit: Double
    ) {
        val marketValue = shares * close
        val totalProfit = (cashAfter + marketValue) - initialCash
        trades.add(
            KernelBacktestTrade(
                sequence = trades.size + 1,
                index = index,
                time = time,
                direction = direction,
                signal = signal,
                quantity = quantity,
                price = price,
                amount = amount,
                currentReturnRate = if (initialCash > 0.0) totalProfit / initialCash else 0.0,
                currentProfit = totalProfit,
                positionShares = shares,
                positionMarketValue = marketValue,
                cashBalance = cashAfter,
                totalAssets = cashAfter + marketValue,
                realizedProfit = realizedProfit
            )
        )
    }

    /**
     * Derives the summary figures from the final cash, the per-bar equity curve and the trade log.
     */
    private fun computeStats(
        initialCash: Double,
        finalEquity: Double,
        klines: List<MarketData>,
        equityCurve: List<KernelBacktestEquityPoint>,
        trades: List<KernelBacktestTrade>
    ): KernelBacktestSummary {
        // finalEquity is the cash after the closing sale at the end.
        val totalReturn = if (initialCash > 0.0) finalEquity / initialCash - 1.0 else 0.0
        val spanDays = tradingSpanDays(klines).coerceAtLeast(1)
        // Compounds over calendar days, e.g. an equity ratio of 1.21 over 730 days gives 1.21^0.5
        // − 1 = 0.1.
        val annualizedReturn = if (initialCash > 0.0) {
            (finalEquity / initialCash).pow(365.0 / spanDays) - 1.0
        } else {
            0.0
        }

        // Drawdown is a negative fraction, e.g. a peak of 120 followed by 90 gives −0.25; it stays
        // 0 if equity never falls below a prior peak.
        var peak = 0.0
        var maxDrawdown = 0.0
        equityCurve.forEach { point ->
            if (point.equity > peak) peak = point.equity
            if (peak > 0.0) {
                maxDrawdown = min(maxDrawdown, point.equity / peak - 1.0)
            }
        }

        // Every trade that is not a buy counts as closed, including the closing sale at the end,
        // while tradeCount below also counts buys.
        val closedTrades = trades.filter { it.direction != "买入" }
        val grossProfit = closedTrades.filter { it.realizedProfit > 0.0 }.sumOf { it.realizedProfit }
        val grossLoss = closedTrades.filter { it.realizedProfit < 0.0 }.sumOf { -it.realizedProfit }
        val totalTrades = trades.size
        val winRate = if (closedTrades.isEmpty()) 0.0 else {
            closedTrades.count { it.realizedProfit > 0.0 }.toDouble() / closedTrades.size.toDouble()
        }
        // The factor is infinite when there are gains but no losses, and 0 when there are neither.
        val profitFactor = when {
            grossLoss > 0.0 -> grossProfit / grossLoss
            grossProfit > 0.0 -> Double.POSITIVE_INFINITY
            else -> 0.0
        }
        return KernelBacktestSummary(
            initialCash = initialCash,
            finalEquity = finalEquity,
            totalReturn = totalReturn,
            annualizedReturn = annualizedReturn,
            maxDrawdown = maxDrawdown,
            tradeCount = totalTrades,
            winRate = winRate,
            profitFactor = profitFactor
        )
    }

    /**
     * 1B orders use the point's actionable index, price and time, and points without an actionable
     * index are skipped. 2B/3B orders are built only from finished points, at their structural
     * index, with no price or time, so simulate fills them at the close and time of the discovery
     * bar.
     */
    private fun buildBuyOrders(
        chan: Chan,
        config: KernelBacktestConfig
    ): List<KernelBacktestSignal> {
        val signals = ArrayList<KernelBacktestSignal>()
        if (config.buy1CashRatio > 0.0) {
            chan.buyPoints1.forEach { point ->
                val actionableIndex = point.actionableAtIndex ?: return@forEach
                signals.add(
                    KernelBacktestSignal(
                        index = actionableIndex,
                        label = "${strokeLabel(point.source)}：1B",
                        source = point.source,
                        capitalRatio = config.buy1CashRatio,
                        actionablePrice = point.actionablePrice,
                        actionableAtTime = point.actionableAtTime,
                        signalId = point.signalId
                    )
                )
            }
        }
        if (config.buy2CashRatio > 0.0) {
            chan.buyPoints2.filter { it.finished }.forEach { point ->
                signals.add(
                    KernelBacktestSignal(
                        index = point.index,
                        label = "${strokeLabel(point.source)}：2B",
                        source = point.source,
                        capitalRatio = config.buy2CashRatio,
                        actionablePrice = null,
                        actionableAtTime = null,
                        signalId = null
                    )
                )
            }
        }
        if (config.buy3CashRatio > 0.0) {
            chan.buyPoints3.filter { it.finished }.forEach { point ->
                signals.add(
                    KernelBacktestSignal(
                        index = point.index,
                        label = "${strokeLabel(point.source)}：3B",
                        source = point.source,
                        capitalRatio = config.buy3CashRatio,
                        actionablePrice = null,
                        actionableAtTime = null,
                        signalId = null
                    )
                )
            }
        }
        // sortedBy is stable, so orders on the same index keep their 1B, 2B, 3B order.
        return signals.filter { config.sourceScope.matches(it.source) }.sortedBy { it.index }
    }

    /**
     * Mirrors buildBuyOrders; the ratios here are fractions of the shares held, not of cash.
     */
    private fun buildSellOrders(
        chan: Chan,
        config: KernelBacktestConfig
    ): List<KernelBacktestSignal> {
        val signals = ArrayList<KernelBacktestSignal>()
        if (config.sell1PositionRatio > 0.0) {
            chan.sellPoints1.forEach { point ->
                val actionableIndex = point.actionableAtIndex ?: return@forEach
                signals.add(
                    KernelBacktestSignal(
                        index = actionableIndex,
                        label = "${strokeLabel(point.source)}：1S",
                        source = point.source,
                        capitalRatio = config.sell1PositionRatio,
                        actionablePrice = point.actionablePrice,
                        actionableAtTime = point.actionableAtTime,
                        signalId = point.signalId
                    )
                )
            }
        }
        if (config.sell2PositionRatio > 0.0) {
            chan.sellPoints2.filter { it.finished }.forEach { point ->
                signals.add(
                    KernelBacktestSignal(
                        index = point.index,
                        label = "${strokeLabel(point.source)}：2S",
                        source = point.source,
                        capitalRatio = config.sell2PositionRatio,
                        actionablePrice = null,
                        actionableAtTime = null,
                        signalId = null
                    )
                )
            }
        }
        if (config.sell3PositionRatio > 0.0) {
            chan.sellPoints3.filter { it.finished }.forEach { point ->
                signals.add(
                    KernelBacktestSignal(
                        index = point.index,
                        label = "${strokeLabel(point.source)}：3S",
                        source = point.source,
                        capitalRatio = config.sell3PositionRatio,
                        actionablePrice = null,
                        actionableAtTime = null,
                        signalId = null
                    )
                )
            }
        }
        return signals.filter { config.sourceScope.matches(it.source) }.sortedBy { it.index }
    }

    private fun totalShares(lots: List<PositionLot>): Double = lots.sumOf { it.shares }

    /**
     * Calendar days between the first and last bar dates, taken from the first 10 characters of
     * the time. It is at least 1, and it falls back to the bar count when either date does not
     * parse.
     */
    private fun tradingSpanDays(klines: List<MarketData>): Int {
        val startDay = klines.firstOrNull()?.time?.take(10)?.parseEpochDay()
        val endDay = klines.lastOrNull()?.time?.take(10)?.parseEpochDay()
        return if (startDay != null && endDay != null) {
            (endDay - startDay).toInt().coerceAtLeast(1)
        } else {
            klines.size
        }
    }

    // Day number of a yyyy-MM-dd date; only differences between two results are meaningful.
    private fun String.parseEpochDay(): Long? {
        val parts = split('-')
        if (parts.size != 3) return null
        val year = parts[0].toIntOrNull() ?: return null
        val month = parts[1].toIntOrNull()?.takeIf { it in 1..12 } ?: return null
        val day = parts[2].toIntOrNull()?.takeIf { it in 1..31 } ?: return null
        // Counting years from March puts the leap day at the end of the year. Eras are 400 years
        // of 146097 days, and negative years are floored into the previous era.
        val adjustedYear = year - if (month <= 2) 1 else 0
        val era = (if (adjustedYear >= 0) adjustedYear else adjustedYear - 399) / 400
        val yearOfEra = adjustedYear - era * 400
        // Days since March 1, e.g. March 1 gives (0 + 2) / 5 = 0 and January 1 gives (153 × 10 +
        // 2) / 5 = 306.
        val dayOfYear = (153 * (month + if (month > 2) -3 else 9) + 2) / 5 + day - 1
        val dayOfEra = yearOfEra * 365 + yearOfEra / 4 - yearOfEra / 100 + dayOfYear
        return era * 146097L + dayOfEra
    }

    /**
     * E.g. 1009.1 becomes 1000 and 99 becomes 0.
     */
    private fun floorToHundred(value: Double): Double {
        return if (value < 100.0) 0.0 else kotlin.math.floor(value / 100.0) * 100.0
    }

    private fun strokeLabel(type: TradePointSource): String = if (type == TradePointSource.PEN) "笔" else "段"

    /**
     * 2B/3B orders have no ID, so source, label and index identify them across prefixes.
     */
    private fun signalKey(signal: KernelBacktestSignal): String = signal.signalId ?: "${signal.source.name}|${signal.label}|${signal.index}"
    /**
     * Uses the signal ID when present; otherwise the type, source and three indices form the key.
     */
    private fun recordKey(record: KernelBacktestTradePointSnapshot): String = record.signalId
        ?: "${record.type}|${record.source}|${record.pivotIndex}|${record.structuralIndex}|${record.actionableAtIndex}"

    /**
     * Only 10-character date strings are expanded; any other time passes through unchanged.
     */
    private fun toEndOfDay(time: String): String {
        return if (time.length == 10) "$time 23:59:59" else time
    }

    private fun toStartOfDay(time: String): String {
        return if (time.length == 10) "$time 00:00:00" else time
    }

    /**
     * Returns null unless the point has an actionable index, time and price, so every snapshot
     * describes a fill-ready point.
     */
    private fun BuyPoint.toBuyRecord(type: String): KernelBacktestTradePointSnapshot? {
        val tradeSignalIndex = actionableAtIndex ?: return null
        val tradeSignalTime = actionableAtTime ?: return null
        val tradeSignalPrice = actionablePrice ?: return null
        return KernelBacktestTradePointSnapshot(
            type = type,
            structuralIndex = index,
            pivotIndex = pivotIndex,
            divergenceTypes = divergenceTypes.map { it.name },
            finished = finished,
            source = source.name,
            confirmedAtIndex = confirmedAtIndex,
            actionableAtIndex = tradeSignalIndex,
            actionableAtTime = tradeSignalTime,
            actionablePrice = tradeSignalPrice,
            confirmationLevelId = confirmationLevelId,
            confirmationScope = confirmationScope,
            signalId = signalId
        )
    }

    /**
     * Same mapping as toBuyRecord, applied to sell points.
     */
    private fun SellPoint.toSellRecord(type: String): KernelBacktestTradePointSnapshot? {
        val tradeSignalIndex = actionableAtIndex ?: return null
        val tradeSignalTime = actionableAtTime ?: return null
        val tradeSignalPrice = actionablePrice ?: return null
        return KernelBacktestTradePointSnapshot(
            type = type,
            structuralIndex = index,
            pivotIndex = pivotIndex,
            divergenceTypes = divergenceTypes.map { it.name },
            finished = finished,
            source = source.name,
            confirmedAtIndex = confirmedAtIndex,
            actionableAtIndex = tradeSignalIndex,
            actionableAtTime = tradeSignalTime,
            actionablePrice = tradeSignalPrice,
            confirmationLevelId = confirmationLevelId,
            confirmationScope = confirmationScope,
            signalId = signalId
        )
    }
}
