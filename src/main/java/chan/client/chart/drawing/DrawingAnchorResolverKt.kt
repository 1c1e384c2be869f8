/*
 * Converts chart drawings between stored anchors (a time string plus a price) and screen
 * positions. The offsetTo functions and nearestPricePoint turn a pointer offset into an anchor by
 * dividing its x distance from the scroll offset by the slot extent to pick a market index.
 * anchorX and anchorOffset go the other way, using findAnchorIndex to locate the anchor's bar in
 * the currently shown frequency and then the slot centre. Everything reads the shared chart state
 * (scroll offset, slot size, chart size, markets, price range) and answers null when geometry or
 * data do not fit.
 */
package chan.client.chart.drawing

import androidx.compose.ui.geometry.Offset
import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.chart.model.ChartSharedState
import app.chan.client.chart.model.MarketData
import kotlinx.datetime.LocalDate
import kotlin.math.abs
import kotlin.math.floor

/**
 * Rejects rather than repairs: a drawing passes only if every field is in range and each anchor
 * has a finite price and a time parseable for the drawing's origin frequency.
 */
internal fun isValidDrawing(drawing: ChartDrawing): Boolean {
  if (drawing.id.isBlank() || drawing.id.length > 64) return false
  if (drawing.originFreq == KlineFreq.NONE) return false
  if (!drawing.lineWidthDp.isFinite() || drawing.lineWidthDp !in 1f..6f) return false
  if (drawing.colorArgb !in 0L..0xFFFFFFFFL) return false
  if (drawing.text.length > 500) return false
  if (drawing.anchors.size != drawing.kind.anchorCount) return false
  if (drawing.kind == DrawingKind.TEXT && drawing.text.isBlank()) return false
  return drawing.anchors.all { anchor ->
    anchor.price.isFinite() &&
      runCatching {
          // Month drawings may store only year-month (seven characters), so day 01 is appended to
          // make it a parseable date.
          if (drawing.originFreq == KlineFreq.MONTH && anchor.time.length == 7) {
            LocalDate.parse("${anchor.time}-01")
          } else {
            LocalDate.parse(anchor.time.take(10))
          }
        }
        .isSuccess &&
      // Minute frequencies additionally need a valid HH:mm part.
      (drawing.originFreq !in
                    listOf(KlineFreq.MINUTE1, KlineFreq.MINUTE5, KlineFreq.MINUTE30) ||
        anchor.time.replace('T', ' ').take(16).substringAfter(' ', "").let { time ->
          val parts = time.split(':')
          // Seconds are already cut off by take(16), so an HH:mm:ss time still yields exactly two
          // parts here.
          val hour = parts.getOrNull(0)?.toIntOrNull()
          val minute = parts.getOrNull(1)?.toIntOrNull()
          parts.size == 2 && hour in 0..23 && minute in 0..59
        })
  }
}

/**
 * Reduces a timestamp to the key that identifies one bar of the frequency, so bars compare by
 * string equality; minute keys also normalise a T separator to a space.
 */
private fun truncateTimeToFreq(time: String, freq: KlineFreq): String =
    when (freq) {
      KlineFreq.MINUTE1,
      KlineFreq.MINUTE5,
      KlineFreq.MINUTE30 -> time.take(16).replace('T', ' ')
      KlineFreq.DAY,
      KlineFreq.WEEK -> time.take(10)
      KlineFreq.MONTH -> time.take(7)
      KlineFreq.NONE -> time
    }

/**
 * Same frequency matches exactly; a coarser target finds the bar containing the anchor; a finer
 * target gives null because one anchor spans many bars.
 */
internal fun findAnchorIndex(
    anchor: DrawingAnchor,
    anchorFreq: KlineFreq,
    targetFreq: KlineFreq,
    list: List<MarketData>
): Int? {
  if (anchorFreq == KlineFreq.NONE || targetFreq == KlineFreq.NONE) {
    return null
  }
  if (list.isEmpty()) {
    return null
  }

  when {
    targetFreq == anchorFreq -> {
      if (targetFreq == KlineFreq.WEEK) {
        // A week is keyed by the epoch day of its first weekday.
        val anchorWeek =
            runCatching { LocalDate.parse(anchor.time.take(10)) }.getOrNull()?.let {
              // DayOfWeek ordinal is 0 for Monday, so this is the epoch day of that week's Monday;
              // a Wednesday on epoch day E gives E minus 2.
              it.toEpochDays() - it.dayOfWeek.ordinal
            }
                ?: return null
        // singleOrNull yields null when no bar or more than one bar falls in the anchor's week.
        return list.indices.singleOrNull { index ->
          val week =
              runCatching { LocalDate.parse(list[index].time.take(10)) }.getOrNull()?.let {
                it.toEpochDays() - it.dayOfWeek.ordinal
              }
          week == anchorWeek
        }
      }
      val anchorTime = truncateTimeToFreq(anchor.time, anchorFreq)
      return list.indexOfFirst { truncateTimeToFreq(it.time, targetFreq) == anchorTime }.also {
        // Maps the not-found result of indexOfFirst to null; with duplicate keys the first bar
        // wins.
        if (it == -1) return null
      }
    }

    targetFreq.minutes < anchorFreq.minutes -> return null
    else -> {
      // Also rejects anchors whose date part does not parse before any branch runs.
      val anchorDate = runCatching { LocalDate.parse(anchor.time.take(10)) }.getOrNull() ?: return null
      return when (targetFreq) {
        KlineFreq.MINUTE5,
        KlineFreq.MINUTE30 -> {
          val anchorTime = anchor.time.replace('T', ' ').take(16)
          // Both sides are fixed-width "yyyy-MM-dd HH:mm" strings, so string comparison orders
          // them by time; this takes the last bar on the anchor's day starting at or before it.
          val index = list.indices.lastOrNull { index ->
            val marketTime = list[index].time
            marketTime.take(10) == anchorTime.take(10) &&
              truncateTimeToFreq(marketTime, targetFreq) <= anchorTime
          } ?: return null
          val marketTime = truncateTimeToFreq(list[index].time, targetFreq)
          val anchorParts = anchorTime.substringAfter(' ', "").split(':').mapNotNull(
            String::toIntOrNull)
          val marketParts = marketTime.substringAfter(' ', "").split(':').mapNotNull(String::toIntOrNull)
          if (anchorParts.size != 2 || marketParts.size != 2) return null
          // The anchor must lie inside that bar's span: with MINUTE30 and a 10:00 bar, an anchor
          // at 10:17 gives 17 and matches, one at 10:45 gives 45 and returns null.
          val minutesApart =
                anchorParts[0] * 60 + anchorParts[1] - (marketParts[0] * 60 + marketParts[1])
          if (minutesApart >= 0 && minutesApart < targetFreq.minutes) index else null
        }

        KlineFreq.DAY -> {
          list.indexOfFirst { it.time.take(10) == anchor.time.take(10) }.takeUnless { it == -1 }
        }

        KlineFreq.WEEK -> {
          // Unparseable bar dates become null and so never equal the anchor's week.
          val weeks = list.map {
            runCatching { LocalDate.parse(it.time.take(10)) }.getOrNull()?.let {
                date -> date.toEpochDays() - date.dayOfWeek.ordinal
            }
          }
          val anchorWeek = anchorDate.toEpochDays() - anchorDate.dayOfWeek.ordinal

         list.indices.singleOrNull { weeks[it] == anchorWeek }
        }

        KlineFreq.MONTH -> {
          list.indexOfFirst { it.time.take(7) == anchor.time.take(7) }.takeUnless { it == -1 }
        }

        else -> null
      }
    }
  }
}


/** Returns null for offsets outside the chart area or past the loaded data. */
internal fun offsetToAnchor(
    state: ChartSharedState,
    offset: Offset,
    snapToOhlc: Boolean
): DrawingAnchor? {
  // A zero slot extent would make the index division meaningless, and a zero price range leaves no
  // price for y.
  if (state.lineSize.totalExtent <= 0f) return null
  if (state.chartSize.height <= 0f || state.indexRange.priceMargin <= 0.0) {
    return null
  }
  if (offset.x < 0f || offset.x > state.chartSize.width) return null
  if (offset.y < 0f || offset.y > state.chartSize.height) return null
  // floor rather than truncation sends points left of the first slot to a negative index that
  // getOrNull rejects; with scroll offset -50, extent 10 and x 25 the index is 7.
  val index = floor((offset.x - state.offset.x) / state.lineSize.totalExtent).toInt()
  val market = state.markets.getOrNull(index) ?: return null
  val price = state.yToValue(offset)
  if (!price.isFinite()) return null
  // With snapping on, the raw pointer price is kept when no OHLC value is within the snap
  // distance.
  return DrawingAnchor(time = market.time, price = if (snapToOhlc) nearestPricePoint(state, offset)?.price ?: price else price)
}

/** Like [offsetToAnchor], but clamps the slot index to the loaded data. */
internal fun offsetToAnchorClamped(
    state: ChartSharedState,
    offset: Offset,
    snapToOhlc: Boolean
): DrawingAnchor? {
  // The empty check is needed because coerceIn(0, lastIndex) throws when lastIndex is -1.
  if (state.markets.isEmpty() || state.lineSize.totalExtent <= 0f) return null
  if (state.chartSize.height <= 0f || state.indexRange.priceMargin <= 0.0) return null
  if (offset.x < 0f || offset.x > state.chartSize.width) return null
  if (offset.y < 0f || offset.y > state.chartSize.height) return null
  val index = floor((offset.x - state.offset.x) / state.lineSize.totalExtent).toInt()
  val price = state.yToValue(offset)
  if (!price.isFinite()) return null
  // Snapping is tried only on a real slot; past either end the time comes from the first or last
  // bar and the price stays raw.
  val market = if (snapToOhlc && index in state.markets.indices) nearestPricePoint(state, offset) else null
  return DrawingAnchor(
      time = state.markets[index.coerceIn(0, state.markets.lastIndex)].time,
      price = market?.price ?: price)
}

/** Resolves only the time slot under the offset; the price is left at 0. */
internal fun offsetToTimeAnchor(state: ChartSharedState, offset: Offset): DrawingAnchor? {
  // No price-range check here since no price is computed.
  if (state.lineSize.totalExtent <= 0f) return null
  if (offset.x !in 0f..state.chartSize.width) return null
  if (offset.y !in 0f..state.chartSize.height) return null
  val index = floor((offset.x - state.offset.x) / state.lineSize.totalExtent).toInt()
  val market = state.markets.getOrNull(index) ?: return null
  return DrawingAnchor(time = market.time, price = 0.0)
}

internal fun nearestPricePoint(state: ChartSharedState, offset: Offset): DrawingSnap? {
  if (state.lineSize.totalExtent <= 0f) return null
  if (state.chartSize.height <= 0f || state.indexRange.priceMargin <= 0.0) return null
  if (offset.x < 0f || offset.x > state.chartSize.width) return null
  if (offset.y < 0f || offset.y > state.chartSize.height) return null
  val index = floor((offset.x - state.offset.x) / state.lineSize.totalExtent).toInt()
  val market = state.markets.getOrNull(index) ?: return null
  // Picks the finite OHLC value closest to the pointer in pixels, not in price.
  val price = listOf(market.open, market.high, market.low, market.close)
      .filter(Double::isFinite)
      .minByOrNull { abs(state.valueToY(it) - offset.y) }
      ?: return null
  val anchor = state.valueToY(price)
  // Snap distance is 8 units scaled by display density, so it stays the same physical size across
  // screens.
  val threshold = 8f * state.densityScale
  if (abs(anchor - offset.y) > threshold) return null
  // Slot centre: left edge of the slot plus half the bar width, the same formula anchorX uses.
  val center = state.offset.x + index * state.lineSize.totalExtent + state.lineSize.width / 2f
  return DrawingSnap(price = price, position = Offset(center, anchor))
}

internal fun anchorX(state: ChartSharedState, drawing: ChartDrawing, anchor: DrawingAnchor): Float? {
  // Drawings not marked acrossPeriods appear only on the frequency they were drawn on.
  if (!drawing.acrossPeriods && state.klineFreq != drawing.originFreq) return null
  val index = findAnchorIndex(
      anchor = anchor,
      anchorFreq = drawing.originFreq,
      targetFreq = state.klineFreq,
      list = state.markets) ?: return null
  return state.offset.x + index * state.lineSize.totalExtent + state.lineSize.width / 2f
}

internal fun anchorOffset(
    state: ChartSharedState,
    drawing: ChartDrawing,
    anchor: DrawingAnchor
): Offset? {
  if (!anchor.price.isFinite() || state.indexRange.priceMargin <= 0.0) return null
  val x = anchorX(state, drawing, anchor) ?: return null
  return Offset(x, state.valueToY(anchor.price))
}
