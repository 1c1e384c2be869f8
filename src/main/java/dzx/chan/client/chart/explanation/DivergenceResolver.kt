/*
 * Turns the chart state's six buy and sell point lists (1B–3B, 1S–3S) into TradePointSnapshot
 * values, finds the snapshot under a tapped chart coordinate, and explains why a snapshot no
 * longer matches the current result. emitAll takes the newest count points of each list and sends
 * each through buildMatch. buildMatch returns the cached snapshot from the observation map when
 * every field is unchanged. lookupMatch binary-searches markets by time and then the point list by
 * bar index and kind; findMatchAt and findMatchAtTime feed it from a coordinate. explainMismatch
 * re-runs that lookup and checks the snapshot's recorded basis against the current pens or
 * segments.
 */
package dzx.chan.client.chart.explanation

import trading.chan.client.chart.coordinate.TradePointCoordinate
import dzx.chan.client.chart.enum.DivergenceType
import app.chan.client.chart.model.BuyPoint
import app.chan.client.chart.model.ChartElementKind
import app.chan.client.chart.model.SellPoint
import app.chan.client.chart.model.StandardChartState
import dzx.chan.client.ext.format.formatNumber
import chan.kernel.TradePointBasis
import androidx.compose.ui.geometry.Offset
import kotlinx.datetime.FixedOffsetTimeZone
import kotlinx.datetime.UtcOffset
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import kotlin.time.Instant

object DivergenceResolver {
/**
 * A fixed +8 offset with no daylight rules, so formatted times do not depend on the device's time
 * zone.
 */
private val zone8 = FixedOffsetTimeZone(UtcOffset(hours = 8))

fun formatInstant(instant: Instant = Clock.System.now()): String =
    instant.toLocalDateTime(zone8).toString().replace('T', ' ')

/**
 * Null or blank input gives null; text that Instant.parse rejects is returned unchanged instead of
 * failing.
 */
fun normalizeTime(s: String?): String? = s?.takeIf { it.isNotBlank() }?.let {
    runCatching { formatInstant(Instant.parse(it)) }.getOrDefault(it)
}

// 四映射的 key
fun buildKey(type: String, kind: ChartElementKind, time: String, anchor: String): String = "$type|${kind.name}|$time|$anchor"

// 各类买卖点各取最近 count 个 → 逐个输出快照
fun emitAll(
    state: StandardChartState,
    count: Int,
    map: Map<String, TradePointObservation>,
    emit: (TradePointSnapshot) -> Unit
) {
    // A count of zero emits nothing; a negative count throws IllegalArgumentException.
    require(count >= 0)

    // Emission order is 1B, 2B, 3B, then 1S, 2S, 3S, each in list order.
    emitBuyPoints(count, state, map, emit, "1B", state.chan.buyPoints1)
    emitBuyPoints(count, state, map, emit, "2B", state.chan.buyPoints2)
    emitBuyPoints(count, state, map, emit, "3B", state.chan.buyPoints3)
    emitSellPoints(count, state, map, emit, "1S", state.chan.sellPoints1)
    emitSellPoints(count, state, map, emit, "2S", state.chan.sellPoints2)
    emitSellPoints(count, state, map, emit, "3S", state.chan.sellPoints3)
}

// 从四映射查（B/S 共用逻辑）
fun lookupMatch(
    state: StandardChartState,
    type: String,
    kind: ChartElementKind,
    anchorTime: String,
    map: Map<String, TradePointObservation> = emptyMap()
): TradePointSnapshot? {
    // Needs markets sorted so that time strings compare ascending as text; without an exact match
    // there is no bar index and the result is null.
    val struct = state.markets.binarySearch { it.time.compareTo(anchorTime) }.takeIf { it >= 0 } ?: return null
    // Buy types go through matchFromSnapshot and sell types through matchFromSignal; any other
    // type string reaches the final null.
    when (type) {
        "1B" -> return firstMatch(state.chan.buyPoints1, struct, kind, { it.index }, { it.source })
            ?.let { matchFromSnapshot(it, type, state, map) }
        "2B" -> return firstMatch(state.chan.buyPoints2, struct, kind, { it.index }, { it.source })
            ?.let { matchFromSnapshot(it, type, state, map) }
        "3B" -> return firstMatch(state.chan.buyPoints3, struct, kind, { it.index }, { it.source })
            ?.let { matchFromSnapshot(it, type, state, map) }
    }
    when (type) {
        "1S" -> return firstMatch(state.chan.sellPoints1, struct, kind, { it.index }, { it.source })
            ?.let { matchFromSignal(it, type, state, map) }
        "2S" -> return firstMatch(state.chan.sellPoints2, struct, kind, { it.index }, { it.source })
            ?.let { matchFromSignal(it, type, state, map) }
        "3S" -> return firstMatch(state.chan.sellPoints3, struct, kind, { it.index }, { it.source })
            ?.let { matchFromSignal(it, type, state, map) }
    }
    return null
}

/**
 * Prefers the coordinate's own time, else the market time at its index; the label's last two
 * characters become the type, so a label ending in "2S" looks up sell points 2. The empty map
 * means a freshly built snapshot.
 */
fun findMatchAt(state: StandardChartState, coordinate: TradePointCoordinate): TradePointSnapshot? =
    (coordinate.structuralTime ?: state.markets.getOrNull(coordinate.structuralIndex)?.time)
        ?.let { lookupMatch(state, coordinate.label.takeLast(2), coordinate.source, it, emptyMap()) }

/**
 * Scanning in reverse picks the last coordinate in the list when several contain the position.
 */
fun findMatchAtTime(
    state: StandardChartState,
    coordinates: List<TradePointCoordinate>,
    position: Offset
): TradePointSnapshot? =
    coordinates.asReversed().firstOrNull { it.contains(position) }
        ?.let { findMatchAt(state, it) }

// 说明原候选点为何不再出现在当前结果中
fun explainMismatch(snapshot: TradePointSnapshot, state: StandardChartState): String {
    // 同构造点换中枢 → 检测
    val current = lookupMatch(state, snapshot.type, snapshot.source, snapshot.structuralTime, emptyMap())
    // A point still exists at the same time and kind but under another key, which is reported as a
    // change of parent pivot.
    if (current != null && current.key != snapshot.key) {
        val oldPivot = snapshot.parentPivotStartTime ?: snapshot.basis?.pivot?.startTime ?: "未记录"
        val newPivot = current.parentPivotStartTime ?: current.basis?.pivot?.startTime ?: "未记录"
        return "同位置已换用另一父中枢（$oldPivot → $newPivot），候选身份已变化；此处保留原候选证据"
    }

    val originalBasis = snapshot.basis
    val movements = originalBasis?.movements
    val lastMovement = movements?.lastOrNull()
    // A missing basis or an empty movement list leaves nothing to check against.
    if (originalBasis == null || movements == null || lastMovement == null) {
        return "原结果没有结构快照；未记录具体移除原因"
    }

    // Finds the current pen or segment that starts where the last recorded movement started; its
    // end time, end price and finished flag form the Triple.
    val actual = (if (snapshot.source == ChartElementKind.PEN) {
        state.chan.pens
            .firstOrNull { state.markets.getOrNull(it.startIndex)?.time == lastMovement.startTime }
            ?.let { Triple(state.markets.getOrNull(it.endIndex)?.time, it.endPrice, it.finished) }
    } else {
        state.chan.segments
            .firstOrNull { state.markets.getOrNull(it.startIndex)?.time == lastMovement.startTime }
            ?.let { Triple(state.markets.getOrNull(it.endIndex)?.time, it.endPrice, it.finished) }
    }) ?: return "原相关走势已无法按起点核对；保留最后证据，未记录逐条否决原因"

    val pivot = originalBasis.pivot
    val movement = movements.first()
    // 2B/2S compare against the first movement's end price, 3B/3S against the pivot bounds, with a
    // 1e-8 tolerance. Example: 2B with recorded end 10.0 and current end 9.99 gives 9.99+1e-8 <
    // 10.0, so it is invalid; 3B with pivot high 12.0 and current end 12.0 is invalid because of
    // <=. 1B and 1S never count as invalid here.
    val invalid = when (snapshot.type) {
        "2B" -> actual.second + 1.0e-8 < movement.endPrice
        "2S" -> actual.second > movement.endPrice + 1.0e-8
        "3B" -> actual.second <= pivot.high + 1.0e-8
        "3S" -> actual.second + 1.0e-8 >= pivot.low
        else -> false
    }

    if (invalid) {
        return "原${lastMovement.role}端点现为 ${actual.first} / ${actual.second.formatNumber(2)}，相对原中枢或原极值的回试条件已不满足"
    }
    // Exact Double comparison, so any movement of the endpoint counts as a change even when the
    // retest still holds.
    if (actual.first != lastMovement.endTime || actual.second != lastMovement.endPrice) {
        return "原${lastMovement.role}端点从 ${lastMovement.endTime} / ${lastMovement.endPrice.formatNumber(2)} 变为 ${actual.first} / ${actual.second.formatNumber(2)}；原结构绑定已变化"
    }
    return "原端点仍可核对，但内核本次结果已移除该点；未输出逐条否决原因"
}

private fun emitBuyPoints(
    count: Int,
    state: StandardChartState,
    map: Map<String, TradePointObservation>,
    emit: (TradePointSnapshot) -> Unit,
    type: String,
    points: List<BuyPoint>
) {
    // Example: 5 points with count 3 gives start 2, so indices 2..4; a count above the size gives
    // start 0.
    val start = (points.size - count).coerceAtLeast(0)
    for (i in start until points.size) matchFromSnapshot(points[i], type, state, map)?.let(emit)
}

private fun emitSellPoints(
    count: Int,
    state: StandardChartState,
    map: Map<String, TradePointObservation>,
    emit: (TradePointSnapshot) -> Unit,
    type: String,
    points: List<SellPoint>
) {
    val start = (points.size - count).coerceAtLeast(0)
    for (i in start until points.size) matchFromSignal(points[i], type, state, map)?.let(emit)
}

private fun <T> firstMatch(
    points: List<T>,
    index: Int,
    kind: ChartElementKind,
    indexSelector: (T) -> Int,
    kindSelector: (T) -> ChartElementKind
): T? {
    // binarySearch assumes points sorted by index and may land on any of several equal entries.
    var i = points.binarySearch { indexSelector(it).compareTo(index) }
    // With no hit from the search, a linear scan still catches lists that are not sorted.
    if (i < 0) return points.firstOrNull { indexSelector(it) == index && kindSelector(it) == kind }
    // Steps back to the first entry with this index, then forward through the equal run, looking
    // for the matching kind.
    while (i > 0 && indexSelector(points[i - 1]) == index) i--
    while (i < points.size && indexSelector(points[i]) == index) {
        if (kindSelector(points[i]) == kind) return points[i]
        i++
    }
    // Reached when the equal run holds no entry of the requested kind; the linear scan repeats the
    // check over the whole list.
    return points.firstOrNull { indexSelector(it) == index && kindSelector(it) == kind }
}

/**
 * Same body as matchFromSignal; only the point's type differs.
 */
private fun matchFromSnapshot(p: BuyPoint, t: String, s: StandardChartState, m: Map<String, TradePointObservation>) =
    buildMatch(s, t, p.source, p.index, p.pivotIndex, p.finished, p.confirmedAtIndex, p.actionableAtTime, p.actionablePrice, p.divergenceTypes, p.signalId, p.basis, m)

private fun matchFromSignal(p: SellPoint, t: String, s: StandardChartState, m: Map<String, TradePointObservation>) =
    buildMatch(s, t, p.source, p.index, p.pivotIndex, p.finished, p.confirmedAtIndex, p.actionableAtTime, p.actionablePrice, p.divergenceTypes, p.signalId, p.basis, m)

// 通用构建
private fun buildMatch(
    state: StandardChartState, type: String, source: ChartElementKind,
    index: Int, pivotIndex: Int, finished: Boolean,
    confirmedAtIndex: Int?, actionableAtTime: String?,
    actionablePrice: Double?, divergenceTypes: List<DivergenceType>,
    signalId: String?, basis: TradePointBasis?, map: Map<String, TradePointObservation>
): TradePointSnapshot? {
    // A point whose index lies outside markets yields no snapshot.
    val data = state.markets.getOrNull(index) ?: return null
    // Confirmed only if finished, the confirming index is a real bar, and that bar is not the last
    // one unless monitorLatestCompleted. Example: with 100 bars, confirmedAtIndex 99 needs
    // monitorLatestCompleted.
    val structureFinished = finished &&
        confirmedAtIndex != null &&
        confirmedAtIndex in state.markets.indices &&
        (confirmedAtIndex < state.markets.lastIndex || state.monitorLatestCompleted)
    // pivotIndex selects from pen or segment pivots by source; an out-of-range index leaves the
    // parent time null.
    val pivot = (if (source == ChartElementKind.PEN) {
        state.chan.penPivots
    } else {
        state.chan.segmentPivots
    }).getOrNull(pivotIndex)
    // Buy points sit at the bar's low, sell points at its high.
    val price = if (type.endsWith('B')) data.low else data.high
    val actionableAt = actionableAtTime?.takeIf { it.isNotBlank() }
    val confirmedAt = if (structureFinished) confirmedAtIndex?.let { state.markets[it].time } else null
    val parent = pivot?.let { state.markets.getOrNull(it.startIndex)?.time }

    // 命中缓存且数据未变 → 复用快照（减少重建）
    val existing = map[buildKey(type, source, data.time, parent ?: basis?.pivot?.startTime.orEmpty())]
    // Cache key uses the parent pivot's start time, falling back to the basis pivot's start time.
    // The old instance is returned only when every compared field equals the newly derived value.
    val old = existing?.snapshot
    if (old != null && old.structuralPrice == price &&
        old.actionableTime == actionableAt && old.actionablePrice == actionablePrice &&
        old.structureConfirmedTime == confirmedAt && old.finished == structureFinished &&
        old.divergenceTypes == divergenceTypes && old.signalId == signalId &&
        old.basis == basis && old.parentPivotStartTime == parent &&
        old.structureFinished == finished) {
        return old
    }

    // finished receives the computed confirmation flag; structureFinished receives the raw
    // finished argument.
    return TradePointSnapshot(
        type = type,
        source = source,
        structuralTime = data.time,
        structuralPrice = price,
        actionableTime = actionableAt,
        actionablePrice = actionablePrice,
        structureConfirmedTime = confirmedAt,
        finished = structureFinished,
        divergenceTypes = divergenceTypes.toList(), // 防篡改
        signalId = signalId,
        basis = basis,
        parentPivotStartTime = parent,
        structureFinished = finished
    )
}
}
