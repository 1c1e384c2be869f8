/*
 * Turns a time-share snapshot into one point per trading minute, from slot 0 at 9:30 to slot 240
 * at 15:00. buildPoints keys bars by slot, may rewrite the newest slot from the live quote, then
 * walks the slots from 0, filling gaps and building a running average. The three helpers convert
 * between clock times and slots and share the same session bounds.
 */
package dzx.chan.client.chart.timeshare

import dzx.chan.client.api.data.TimeShareBar
import dzx.chan.client.api.data.TimeShareSnapshotResponse
import dzx.chan.client.enum.SecurityType
import dzx.chan.client.model.QuoteData

import kotlin.math.max
import kotlin.math.min

object TimeShareBuilder2 {

    /**
     * Returns an empty list when the trade date is missing, when no slot gets filled, or when no
     * seed price exists.
     */
    fun buildPoints(
        response: TimeShareSnapshotResponse,
        type: SecurityType,
        latestQuote: QuoteData?
    ): List<TimeSharePoint> {
        val tradeDate = response.tradeDate ?: return emptyList()
        val slotByMinute = linkedMapOf<Int, TimeShareBar>()
        response.bars.forEach { bar ->
            val minute = parseMinuteIndex(bar.time) ?: return@forEach
            // Bars from other dates or outside the sessions are dropped, and a later duplicate for
            // a slot replaces the earlier one.
            if (bar.date == tradeDate) slotByMinute[minute] = bar
        }
        // Read before the current bar is merged, so the quote may only take a slot after every
        // snapshot bar.
        val snapshotLastSlot = slotByMinute.keys.maxOrNull()
        response.currentBar?.let { bar ->
            val minute = parseMinuteIndex(bar.time) ?: return@let
            if (bar.date == tradeDate) slotByMinute[minute] = bar
        }
        val currentBarSlot = slotByMinute.keys.maxOrNull()

        // quote 只用来更新当前这一根（最新槽位），不用它补历史 bar；历史由服务端快照提供。
        val liveTime = latestQuote
            ?.let { it.time.asEpochSecondsToChinaLocal() }
            ?.takeIf { it.date.toString() == tradeDate }
        // A quote at 10:06:12 gives slot 37 (10:07), while quotes during lunch or outside the
        // sessions give null.
        val nowSlot = liveTime?.let { nextBarTime(it.time.toString().take(5)) }
        // The live slot may equal the current bar's slot, and that bar is then rebuilt from the
        // quote.
        val liveSlotIsLatest = nowSlot != null
            && (snapshotLastSlot == null || nowSlot > snapshotLastSlot)
            && (currentBarSlot == null || nowSlot >= currentBarSlot)
        val previousCumulativeVolume = response.bars.sumOf { it.volumeShares }
        val previousCumulativeAmount = response.bars.sumOf { it.amountYuan }

        if (latestQuote != null && nowSlot != null && liveSlotIsLatest && latestQuote.close > 0.0) {
            val historical = slotByMinute[nowSlot]
            val close = latestQuote.close
            // Quote volume times 100 and quote amount count as day totals: 12,000 gives 1,200,000
            // shares, minus 1,150,000 in the bars, which leaves 50,000; a non-positive remainder
            // falls back to the existing bar, then to 0.
            slotByMinute[nowSlot] = TimeShareBar(
                date = tradeDate,
                time = formatIndexTime(nowSlot),
                open = historical?.open?.takeIf { it > 0.0 } ?: latestQuote.close,
                close = close,
                high = max(historical?.high ?: latestQuote.close, latestQuote.close),
                low = min(historical?.low?.takeIf { it > 0.0 } ?: latestQuote.close, latestQuote.close),
                volumeShares = (latestQuote.volume * 100.0 - previousCumulativeVolume)
                    .coerceAtLeast(0.0)
                    .takeIf { it > 0.0 }
                    ?: historical?.volumeShares
                    ?: 0.0,
                amountYuan = (latestQuote.amount - previousCumulativeAmount).coerceAtLeast(0.0)
                    .takeIf { it > 0.0 }
                    ?: historical?.amountYuan
                    ?: 0.0
            )
        }

        val firstSlot = slotByMinute.keys.minOrNull() ?: return emptyList()
        val lastSlot = slotByMinute.keys.maxOrNull() ?: return emptyList()
        // Seed price for leading gaps is preClose, then the open, then the earliest slot's close.
        var previousClose = response.preClose?.takeIf { it > 0.0 }
            ?: response.open?.takeIf { it > 0.0 }
            ?: slotByMinute[firstSlot]?.close
            ?: return emptyList()

        // 从开盘第一分钟起连续占位，缺失的分钟用上一收盘价补齐。
        var cumulativeVolume = 0.0
        var cumulativeAmount = 0.0
        // Starts at slot 0, so minutes before the first bar get the seed price and zero volume.
        return (0..lastSlot).map { slot ->
            val bar = slotByMinute[slot]
            val timeString = bar?.time ?: formatIndexTime(slot)
            // Non-positive closes count as missing, and the previous close is carried forward in
            // their place.
            val close = bar?.close?.takeIf { it > 0.0 } ?: previousClose
            val volume = bar?.volumeShares?.coerceAtLeast(0.0) ?: 0.0
            val amount = bar?.amountYuan?.coerceAtLeast(0.0) ?: 0.0
            cumulativeVolume += volume
            cumulativeAmount += amount
            // The running average is kept only for STK: an amount of 2,000,000 over 100,000 shares
            // gives 20.0, and it stays null until some volume trades.
            val averagePrice = if (type == SecurityType.STK && cumulativeVolume > 0.0) {
                cumulativeAmount / cumulativeVolume
            } else null
            TimeSharePoint(
                slot = slot,
                date = tradeDate,
                time = timeString,
                open = bar?.open?.takeIf { it > 0.0 } ?: close,
                close = close,
                high = bar?.high?.takeIf { it > 0.0 } ?: close,
                low = bar?.low?.takeIf { it > 0.0 } ?: close,
                volumeShares = volume,
                amountYuan = amount,
                averagePrice = averagePrice
            ).also {
                previousClose = close
            }
        }.let { points ->
            if (type != SecurityType.STK || latestQuote == null || !liveSlotIsLatest || points.lastOrNull()?.slot != nowSlot) {
                points
            } else {
                // For STK, a last point at the live slot takes the quote's amount over volume
                // times 100, e.g. 1,000,000 / 50,000 = 20.0; otherwise the running average stays.
                points.toMutableList().also { mutablePoints ->
                    val last = mutablePoints.lastOrNull()
                    val officialAverage = if (latestQuote.volume > 0L) {
                        latestQuote.amount / (latestQuote.volume * 100.0)
                    } else Double.NaN
                    if (last != null && officialAverage.isFinite() && officialAverage > 0.0) {
                        mutablePoints[mutablePoints.lastIndex] = last.copy(averagePrice = officialAverage)
                    }
                }
            }
        }
    }

    /**
     * 9:30–11:30 map to slots 0–120 and 13:01–15:00 map to 121–240, so 13:01 is 781 − 660 = 121;
     * any other time or malformed text gives null.
     */
    fun parseMinuteIndex(time: String): Int? {
        val parts = time.take(5).split(':')
        if (parts.size != 2) return null
        val hour = parts[0].toIntOrNull() ?: return null
        val minute = parts[1].toIntOrNull() ?: return null
        val total = hour * 60 + minute
        return when (total) {
            in 570..690 -> total - 570
            in 781..900 -> total - 660
            else -> null
        }
    }

    /**
     * 把形如 "10:06:12" 的时间转成它这一分钟的结束时间的槽位（10:06 -> 10:07）。
     * 即"这一个还没收盘的 1 分钟"，用于把实时 quote 更新到正确的最新槽位。
     */
    fun nextBarTime(time: String): Int? {
        val parts = time.take(5).split(':')
        if (parts.size != 2) return null
        val hour = parts[0].toIntOrNull() ?: return null
        val minute = parts[1].toIntOrNull() ?: return null
        val total = hour * 60 + minute
        // Session ends map to themselves, and 13:00 becomes 13:01, slot 121.
        val nextTotal = when (total) {
            in 570..689 -> total + 1
            690 -> 690
            in 780..899 -> total + 1
            900 -> 900
            else -> return null
        }
        val h = nextTotal / 60
        val m = nextTotal % 60
        return parseMinuteIndex(
            "${h.toString().padStart(2, '0')}:${m.toString().padStart(2, '0')}"
        )
    }

    /**
     * Clamps the index to 0..240, so 121 gives 13:01 and 240 gives 15:00.
     */
    fun formatIndexTime(index: Int): String {
        val clamped = index.coerceIn(0, 240)
        val total = if (clamped <= 120) 570 + clamped else 660 + clamped
        val h = total / 60
        val m = total % 60
        return "${h.toString().padStart(2, '0')}:${m.toString().padStart(2, '0')}"
    }
}
