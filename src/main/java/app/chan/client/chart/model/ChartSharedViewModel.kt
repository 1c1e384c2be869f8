/*
 * Holds the chart's whole viewport as one immutable ChartSharedState in a StateFlow, and changes
 * it only through onAction, which sends each action to a private handler. Each handler reads the
 * current value, derives a new offset, zoom, per-bar line size and visible IndexRange, and writes
 * them back with update. The horizontal offset and per-bar extent decide which bar indices are on
 * screen, and computeVisibleRange pads the price extremes of those bars, read through a 128-bar
 * block cache. Mouse-wheel zoom is batched by a short coroutine debounce, which data, gesture and
 * navigation actions cancel first. Until a nonzero size arrives, loaded data is parked with
 * isReady false, and the range is computed once the size is handled.
 */
package app.chan.client.chart.model

import androidx.compose.runtime.Stable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.touchlab.kermit.Logger
import chan.client.chart.drawing.DrawingState
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.LogHolder
import app.chan.client.util.Prefs
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 共享 ViewModel：统一管理图表的视口状态。
 *
 * 所有视口操作（手势、重置、数据加载、可见范围变化）都在此集中处理。
 */
@Stable
class ChartSharedViewModel : ViewModel() {

    private val logger: Logger = LogHolder.logger("ChartSharedViewModel")

    /**
     * Handlers take one snapshot from _state.value and compute from it, then write with update;
     * fields a handler does not copy keep whatever they hold at write time.
     */
    private val _state = MutableStateFlow(ChartSharedState())
    val stateFlow: StateFlow<ChartSharedState> = _state.asStateFlow()

    /**
     * 绘图状态：独立于 ChartSharedState，上次使用的绘图颜色保存在偏好设置中。
     */
    val drawingController = DrawingState(
        { loadSavedColor() },
        { c -> saveDrawingColor(c) },
    )

    // 缩放 debounce
    private var zoomJob: Job? = null
    /**
     * Latest wheel zoom target not yet applied; null means nothing is queued, which is also what
     * ends the debounce loop in applyScroll.
     */
    private var pendingZoom: Float? = null
    /**
     * Interval between flushes of the queued wheel zoom, about one frame at 60 Hz.
     */
    private val zoomDebounceMs = 16L

    // ── PriceRangeCache：按 block 缓存 low/high 极值，加速 priceRangeOf ──

    private data class PriceRangeCache(
        val markets: List<MarketData>,
        val blockSize: Int,
        val blockMins: DoubleArray,
        val blockMaxs: DoubleArray,
    )

    /**
     * Valid for exactly one markets list instance; a different instance replaces it on the next
     * lookup.
     */
    private var priceRangeCache: PriceRangeCache? = null

    /**
     * Splits the bars into blocks of 128 and stores the lowest low and highest high of each block;
     * e.g. 300 bars give (300 + 127) / 128 = 3 blocks covering 0–127, 128–255 and 256–299, the
     * last one partial.
     */
    private fun priceRangeCacheFor(markets: List<MarketData>): PriceRangeCache {
        val cached = priceRangeCache
        // Compared by reference, so a new list with identical contents still rebuilds, while the
        // same instance reuses the stored blocks.
        if (cached != null && cached.markets === markets) return cached

        val blockSize = 128
        val blockCount = (markets.size + blockSize - 1) / blockSize
        // Infinities are the identity values for min and max, so the first bar of each block
        // always replaces them.
        val blockMins = DoubleArray(blockCount) { Double.POSITIVE_INFINITY }
        val blockMaxs = DoubleArray(blockCount) { Double.NEGATIVE_INFINITY }

        for (i in markets.indices) {
            val b = i / blockSize
            if (markets[i].low < blockMins[b]) blockMins[b] = markets[i].low
            if (markets[i].high > blockMaxs[b]) blockMaxs[b] = markets[i].high
        }

        val newCache = PriceRangeCache(markets, blockSize, blockMins, blockMaxs)
        priceRangeCache = newCache
        return newCache
    }

    /**
     * Returns the lowest low and highest high over the half-open range [startIndex, endIndex) by
     * scanning loose bars at the head and tail one by one and taking whole blocks from the cache
     * in between.
     */
    private fun priceRangeOf(markets: List<MarketData>, startIndex: Int, endIndex: Int): Pair<Double, Double> {
        // Empty data yields a flat (0, 0) range instead of reading the cache.
        if (markets.isEmpty()) return 0.0 to 0.0
        val s = startIndex.coerceIn(0, markets.lastIndex)
        // The end is forced past the start, so at least one bar is always scanned and the result
        // is finite.
        val e = endIndex.coerceIn(s + 1, markets.size)
        val cache = priceRangeCacheFor(markets)
        val bs = cache.blockSize

        var mn = Double.POSITIVE_INFINITY
        var mx = Double.NEGATIVE_INFINITY

        // 头部散项（未对齐到 block 边界的部分）
        val alignedStart = ((s + bs - 1) / bs) * bs
        // alignedStart rounds s up to a multiple of 128; e.g. s = 100, e = 400 scans 100–127 here,
        // blocks 128–255 and 256–383 in the loop, then 384–399 in the tail.
        for (i in s until minOf(e, alignedStart)) {
            if (markets[i].low < mn) mn = markets[i].low
            if (markets[i].high > mx) mx = markets[i].high
        }

        // 中段 block 聚合（每 128 根 K 棒只需 1 次操作）
        var i = alignedStart
        // Only blocks lying wholly before e come from the cache; a partial block at the end is
        // left to the tail scan.
        while (i + bs <= e) {
            val b = i / bs
            if (cache.blockMins[b] < mn) mn = cache.blockMins[b]
            if (cache.blockMaxs[b] > mx) mx = cache.blockMaxs[b]
            i += bs
        }

        // 尾部散项
        for (j in maxOf(i, s) until e) {
            if (markets[j].low < mn) mn = markets[j].low
            if (markets[j].high > mx) mx = markets[j].high
        }

        return mn to mx
    }

    /**
     * Actions that replace data, size or viewport first drop any queued wheel zoom, so a pending
     * flush is not applied on top of the new viewport; Scroll, Reset and field-only changes keep
     * it.
     */
    fun onAction(action: ChartSharedAction) {
        when (action) {
            is ChartSharedAction.LoadData,
            is ChartSharedAction.Refresh,
            is ChartSharedAction.Gesture,
            is ChartSharedAction.ChangeVisibleRange,
            is ChartSharedAction.ChartSharedSizeChanged,
            is ChartSharedAction.ChangeKlineFreq,
            is ChartSharedAction.ChangeIntervalNestingTimes,
            is ChartSharedAction.NavigateViewport -> cancelZoom()
            else -> {}
        }

        // Refresh moves the offset back to the right edge, while Reset keeps the offset and only
        // recomputes the index range from it.
        when (action) {
            is ChartSharedAction.LoadData -> loadData(action)

            is ChartSharedAction.Refresh -> resetViewport()

            is ChartSharedAction.Reset -> updateVisibleRange()

            is ChartSharedAction.ChartSharedSizeChanged -> applySharedSize(action)

            is ChartSharedAction.Scroll -> applyScroll(action)

            is ChartSharedAction.NavigateViewport -> onNavigate(action.action)

            is ChartSharedAction.Gesture -> onGesture(action)

            is ChartSharedAction.ChangeVisibleRange -> applyVisibleRange(action)

            is ChartSharedAction.ChangeLoading -> {
                // This case and the following single-field ones only copy a value; none of them
                // recomputes offset or indexRange.
                _state.update { it.copy(isLoading = action.isLoading) }
            }

            is ChartSharedAction.ChangeMarginTop -> {
                _state.update { it.copy(marginTop = action.marginTop) }
            }

            is ChartSharedAction.ChangeKlineFreq -> {
                _state.update { it.copy(klineFreq = action.klineFreq) }
            }

            is ChartSharedAction.ChangeChanData -> {
                _state.update { it.copy(chan = action.chan) }
            }

            is ChartSharedAction.ChangeIntervalNestings -> {
                _state.update { it.copy(intervalNestings = action.intervalNestings) }
            }

            is ChartSharedAction.ChangeIntervalNestingTimes -> changeIntervalNestingTimes(action)
        }
    }

    /**
     * 加载新数据；reset 时重置视口，并清空区间套的索引以便重新定位。
     */
    private fun loadData(action: ChartSharedAction.LoadData) {
        val s = _state.value
        // The first non-empty load into an empty chart counts as a reset even when action.reset is
        // false.
        val isReset = action.reset || (s.markets.isEmpty() && action.markets.isNotEmpty())
        var offset = s.offset
        var indexRange = s.indexRange
        var intervalNestings = s.intervalNestings
        if (isReset) {
            offset = Offset.Zero
            indexRange = IndexRange(0, 0, 0.0, 0.0, 0.0)
            // Nestings keep their times and prices but lose their indices, so they are located
            // again against the new bars below.
            intervalNestings = s.intervalNestings.map { it.copy(startIndex = null, endIndex = null) }
        }

        // Without a measured size no range can be computed, so the data is stored and the work is
        // left to the next size change.
        if (!s.isReady || s.chartSize.width <= 0 || s.chartSize.height <= 0) {
            // chartSize hasn't been measured yet — defer visible range computation.
            // SharedSizeChanged will fire later and trigger the actual range computation.
            _state.update {
                // Zeroing chartSize and clearing isReady makes applySharedSize treat the next size
                // as the first one and right-align the latest bar; all nestings are dropped on
                // this path.
                it.copy(
                    isReady = false,
                    chartSize = Size.Zero,
                    securityType = action.securityType,
                    klineFreq = action.klineFreq,
                    markets = action.markets,
                    chan = action.chan,
                    indexRange = IndexRange(0, 0, 0.0, 0.0, 0.0),
                    offset = Offset.Zero,
                    rightBlankRatio = action.rightBlankRatio,
                    intervalNestings = emptyList()
                )
            }
            return
        }

        // Keep the current offset/visible range unless this load resets the viewport.
        _state.update {
            // Without a reset, offset and indexRange are written back unchanged here and the range
            // is recomputed afterwards against the new bars.
            it.copy(
                securityType = action.securityType,
                klineFreq = action.klineFreq,
                markets = action.markets,
                chan = action.chan,
                indexRange = indexRange,
                offset = offset,
                rightBlankRatio = action.rightBlankRatio,
                intervalNestings = intervalNestings
            )
        }

        if (isReset) {
            if (s.intervalNestings.isNotEmpty()) {
                // Rebuilds the nesting requests from the pre-load snapshot's times and prices, so
                // the new data gets fresh indices and the view centers on them.
                val newNestings = s.intervalNestings.map {
                    NestingTimeParam(it.startTime, it.endTime, it.startExtremePrice, it.endExtremePrice, it.highlightSource)
                }
                // Passing reset = true lets the request through the loading check in
                // changeIntervalNestingTimes.
                onAction(ChartSharedAction.ChangeIntervalNestingTimes(newNestings, isReset))
            } else {
                // Reset visible range to full data range based on indexRange
                resetViewport()
            }
        } else {
            // Keeps the user's scroll position; only the index range and price bounds follow the
            // new bars.
            updateVisibleRange()
        }
    }

    /**
     * Turns a requested index range into a zoom that fits those bars across the width and an
     * offset that puts startIndex at the left edge.
     */
    private fun applyVisibleRange(action: ChartSharedAction.ChangeVisibleRange) {
        val s = _state.value
        val markets = s.markets
        val chartSize = s.chartSize

        if (markets.isEmpty() || chartSize.width <= 0 || chartSize.height <= 0) return

        // Clamp indices to valid range
        val lastIndex = markets.size
        // Despite its name, lastIndex holds the bar count; 5 or fewer bars are just realigned to
        // the right edge.
        if (lastIndex <= 5) {
            // 不足以缩放（至少 5 根 K 棒）
            resetViewport()
            return
        }

        val minCount = 5
        // Keeps at least 5 bars in view: start is at most size − 5, and the end lies between start
        // + 5 and size.
        val startIndex = action.startIndex.coerceIn(0, max(lastIndex - minCount, 0))
        val endIndex = action.endIndex.coerceIn(startIndex + minCount, lastIndex)
        val visibleCount = max(endIndex - startIndex, minCount)

        // Compute zoom from visible count: visibleCount * (width + spacing) * density * zoom = chartWidth
        // Simplified: zoom = chartWidth / (visibleCount * (width + spacing) * density)
        val density = s.densityScale.positiveOrOne()
        val baseTotal = s.baseLineSizeType.width + s.baseLineSizeType.spacing
        val unzoomedTotal = baseTotal * density
        if (unzoomedTotal <= 0f) return
        // E.g. width 1000, 50 visible bars, base width plus spacing 8 and density 2 give 1000 / 50
        // / 16 = 1.25, then bounded to 0.01–5.
        val desiredZoom = (chartSize.width / visibleCount / unzoomedTotal).coerceIn(0.01f, 5f)

        val newLineSize = lineSizeFor(desiredZoom)
        // A negative offset moves startIndex to x = 0; e.g. start 200 with a 20 px bar extent
        // gives −4000.
        val newOffsetX = -startIndex * newLineSize.totalExtent
        val newRange = computeVisibleRange(
            chartSize.width.toInt(), chartSize.height.toInt(),
            newOffsetX, newLineSize.totalExtent, markets.size
        )

        _state.update {
            it.copy(
                indexRange = newRange,
                offset = it.offset.copy(x = newOffsetX),
                lineSize = newLineSize,
                zoom = it.zoom.copy(x = desiredZoom)
            )
        }
    }

    /**
     * Keeps a zero or negative density from collapsing or inverting bar sizes.
     */
    private fun Float.positiveOrOne(): Float = if (this > 0f) this else 1f

    private fun applySharedSize(action: ChartSharedAction.ChartSharedSizeChanged) {
        // Zero-size reports, such as from a collapsed layout, are ignored so a usable size is
        // never overwritten.
        if (action.size.width == 0f || action.size.height == 0f) return

        val s = _state.value
        val oldSize = s.chartSize
        val density = action.densityScale.positiveOrOne()
        val sizeChanged = oldSize.width != action.size.width || oldSize.height != action.size.height
        val densityChanged = s.densityScale != density
        // Skips only when already ready with the same size and density; after a deferred load
        // isReady is false, so the range is always computed.
        if (s.isReady && !sizeChanged && !densityChanged) return

        val markets = s.markets
        // Zoom is kept; only bar pixel sizes follow the new density, which is not stored yet, so
        // lineSizeFor cannot be used here.
        val newLineSize = computeLineSize(s.zoom.x, density)

        if (markets.isNotEmpty()) {
            var newOffset = s.offset
            // A zero old size marks the first measurement, including right after a deferred load
            // reset chartSize.
            if (oldSize.width == 0f && oldSize.height == 0f) {
                // First valid size — align the latest bar to the right edge, leaving the right blank ratio
                newOffset = computeOffset(
                    action.size.width.toInt(), newLineSize.totalExtent, markets.size, s.rightBlankRatio
                )
            } else if (sizeChanged || densityChanged) {
                // A later resize keeps the bar at the horizontal center in place instead of
                // keeping the left edge.
                newOffset = newOffset.copy(
                    x = computeClampedOffset(
                        oldSize.width, action.size.width, s.offset.x,
                        s.lineSize.totalExtent, newLineSize.totalExtent, markets.size,
                    )
                )
            }

            val newVisibleRange = computeVisibleRange(
                action.size.width.toInt(), action.size.height.toInt(),
                newOffset.x, newLineSize.totalExtent, markets.size
            )

            _state.update {
                it.copy(
                    isReady = true,
                    chartSize = action.size,
                    densityScale = density,
                    indexRange = newVisibleRange,
                    offset = newOffset,
                    lineSize = newLineSize,
                )
            }
        } else {
            // With no data, only size, density and bar sizes are stored; offset and indexRange
            // stay as they are.
            _state.update {
                it.copy(
                    isReady = true,
                    chartSize = action.size,
                    densityScale = density,
                    lineSize = newLineSize,
                )
            }
        }
    }

    /**
     * Clamp the pan offset when the chart width changes.
     * Uses proportional clamping: maps the current pan offset back to
     * a base-relative offset at the old width, then re-applies the clamp
     * bounds for the new width to keep the center ratio stable.
     */
    private fun computeClampedOffset(
        oldWidth: Float, newWidth: Float, currentOffsetX: Float,
        oldTotal: Float, newTotal: Float, itemCount: Int,
    ): Float {
        // Invalid widths, extents or an empty list leave the offset untouched rather than dividing
        // by zero.
        if (oldWidth <= 0f || newWidth <= 0f || oldTotal <= 0f || newTotal <= 0f || itemCount <= 0) return currentOffsetX
        val oldBase = oldWidth / 2f
        // ratio is the number of bar extents from the data's left end to the old center; e.g.
        // width 800, offset −600, extent 10 gives (400 + 600) / 10 = 100 bars.
        val ratio = (oldBase - currentOffsetX) / oldTotal
        val newBase = newWidth / 2f
        // The same bar goes back to the new center: with width 1000 and extent 12 this gives 500 −
        // 100 × 12 = −700.
        val newOffsetX = newBase - ratio * newTotal
        val newMax = newBase
        // newMax puts bar 0 at the center and newMin puts the end of the last bar at the center,
        // so data never scrolls past the middle.
        val newMin = -(itemCount * newTotal - newWidth + newWidth / 2f)
        return newOffsetX.coerceIn(newMin, newMax)
    }

    private fun applyScroll(action: ChartSharedAction.Scroll) {
        val delta = action.delta
        val s = _state.value
        if (s.markets.isEmpty()) return
        // Zero, NaN or infinite wheel deltas are ignored.
        if (delta.y == 0f || !delta.y.isFinite()) return

        // 鼠标滚轮：delta.y > 0 表示向下滚 = 缩小，delta.y < 0 表示向上滚 = 放大
        val currentZoom = pendingZoom ?: s.zoom.x
        // The step grows with zoom: 0.01 below 0.5, 0.15 below 2, 0.2 above, so fine zoom levels
        // change slowly.
        val zoomStep = when {
            currentZoom < 0.5f -> 0.01f
            currentZoom < 2f -> 0.15f
            else -> 0.2f
        }
        val zoomDelta = if (delta.y > 0f) -zoomStep else zoomStep
        pendingZoom = (currentZoom + zoomDelta).coerceIn(0.01f, 5f)

        // debounce：已有排队中的任务则直接返回，避免叠加
        if (zoomJob?.isActive == true) return

        // 立即应用第一次，保证响应不迟钝
        flushPendingZoom()

        // 延迟 16ms 后检查是否有新滚轮事件，连击时不重复应用
        zoomJob = viewModelScope.launch {
            // Keeps flushing every 16 ms while ticks keep arriving; the first quiet interval ends
            // the job, so the next tick is applied at once again.
            while (true) {
                delay(zoomDebounceMs)
                if (pendingZoom == null) break
                flushPendingZoom()
            }
        }
    }

    private fun flushPendingZoom() {
        // Clearing before applying means a tick arriving during applyZoom queues a new target
        // instead of being lost.
        val zoom = pendingZoom ?: return
        pendingZoom = null
        applyZoom(zoom)
    }

    /**
     * Dropping the queued value as well as the job ensures nothing left over is applied later.
     */
    private fun cancelZoom() {
        zoomJob?.cancel()
        zoomJob = null
        pendingZoom = null
    }

    /**
     * Wheel zoom is anchored at the horizontal center of the chart, not at the pointer.
     */
    private fun applyZoom(newZoom: Float) {
        if (_state.value.markets.isEmpty()) return
        val s = _state.value
        val oldZoom = s.zoom.x

        // Equal zoom, e.g. already at a 0.01 or 5 bound, changes nothing and emits no state.
        if (newZoom == oldZoom) return
        val ratio = newZoom / oldZoom
        val mouseX = s.chartSize.width / 2f
        // Keeps the bar at the center fixed: width 800, offset −600, zoom 1 → 1.5 gives 400 − 1000
        // × 1.5 = −1100.
        val newOffsetX = mouseX - (mouseX - s.offset.x) * ratio
        val newLineSize = lineSizeFor(newZoom)
        val newVisibleRange = computeVisibleRange(
            s.chartSize.width.toInt(), s.chartSize.height.toInt(),
            newOffsetX, newLineSize.width + newLineSize.spacing, s.markets.size
        )

        _state.update {
            it.copy(
                indexRange = newVisibleRange,
                offset = it.offset.copy(x = newOffsetX),
                lineSize = newLineSize,
                zoom = it.zoom.copy(x = newZoom)
            )
        }
    }

    /**
     * 重置视口：只修改 offset/indexRange，zoom 保持用户当前值不变。
     */
    private fun resetViewport() {
        // Keeps zoom and bar sizes as they are; only the offset and the range derived from it
        // change.
        val s = _state.value
        val markets = s.markets
        if (markets.isEmpty()) return

        val chartSize = s.chartSize
        val lineSize = s.lineSize

        // Align the latest bar to the right edge, leaving the right blank ratio (same as SharedSizeChanged initial)
        val newOffset = computeOffset(
            chartSize.width.toInt(), lineSize.totalExtent, markets.size, s.rightBlankRatio
        )

        val newRange = computeVisibleRange(
            chartSize.width.toInt(), chartSize.height.toInt(),
            newOffset.x, lineSize.width + lineSize.spacing, markets.size
        )

        _state.update {
            it.copy(
                indexRange = newRange,
                offset = newOffset,
            )
        }
    }

    /**
     * Recomputes only the index range and price bounds from the stored offset and bar sizes;
     * nothing moves on screen.
     */
    private fun updateVisibleRange() {
        val s = _state.value
        val chartSize = s.chartSize
        val newRange = computeVisibleRange(
            chartSize.width.toInt(), chartSize.height.toInt(),
            s.offset.x, s.lineSize.totalExtent, s.markets.size
        )
        _state.update { it.copy(indexRange = newRange) }
    }

    private fun onNavigate(navigation: ChartNavigationAction) {
        val s = _state.value
        // Navigation is ignored before the first measurement, while loading, or with no data.
        if (!s.isReady || s.isLoading || s.markets.isEmpty()) return
        val chartSize = s.chartSize
        if (chartSize.width <= 0) return

        when (navigation) {
            // Zoom buttons reuse the wheel path with unit deltas, since only the sign of delta.y
            // is read there.
            ChartNavigationAction.ZOOM_IN -> applyScroll(ChartSharedAction.Scroll(Offset(0f, -1f)))
            ChartNavigationAction.ZOOM_OUT -> applyScroll(ChartSharedAction.Scroll(Offset(0f, 1f)))
            else -> {
                // The right-aligned offset is the far bound; 0, which puts bar 0 at the left edge,
                // is the near one.
                val newOffset = computeOffset(
                    chartSize.width.toInt(), s.lineSize.totalExtent, s.markets.size, s.rightBlankRatio
                )
                val newOffsetX = when (navigation) {
                    ChartNavigationAction.FIRST_BAR -> 0f
                    ChartNavigationAction.LAST_BAR -> newOffset.x
                    ChartNavigationAction.PREVIOUS_BAR -> s.offset.x + chartSize.width / 2f
                    ChartNavigationAction.NEXT_BAR -> s.offset.x - chartSize.width / 2f
                    else -> return
                }.coerceIn(min(0f, newOffset.x), max(0f, newOffset.x))
                // Already at a bound, nothing is emitted.
                if (newOffsetX == s.offset.x) return

                val newRange = computeVisibleRange(
                    chartSize.width.toInt(), chartSize.height.toInt(),
                    newOffsetX, s.lineSize.totalExtent, s.markets.size
                )
                _state.update {
                    it.copy(
                        indexRange = newRange,
                        offset = it.offset.copy(x = newOffsetX),
                    )
                }
            }
        }
    }

    /**
     * Rescales zoom so the range plus 20 padding bars spans between two thirds of the width and
     * the full width, then centers it.
     */
    private fun centerOnRange(startIndex: Int, endIndex: Int) {
        val s = _state.value
        val markets = s.markets
        if (markets.isEmpty()) return
        val chartSize = s.chartSize
        val visibleWidth = chartSize.width.toInt()
        val visibleHeight = chartSize.height.toInt()
        val rangeCount = endIndex - startIndex + 20

        // Auto-adjust zoom so the range spans between 2/3 and the full visible width
        val maxSpan = visibleWidth
        val minSpan = visibleWidth * 2 / 3
        var newZoom = s.zoom.x
        var lineSize = s.lineSize
        var total = lineSize.totalExtent

        // E.g. width 900 sets minSpan 600; 30 bars + 20 = 50 at 10 px is 500 px, so zoom is
        // multiplied by 600 / 500 = 1.2.
        val simulatedSpan = rangeCount * total
        if (simulatedSpan > maxSpan) {
            // 范围太大，缩小
            newZoom = (newZoom * maxSpan.toFloat() / simulatedSpan.toFloat()).coerceIn(0.01f, 5f)
            lineSize = lineSizeFor(newZoom)
            total = lineSize.totalExtent
        } else if (simulatedSpan < minSpan) {
            // 范围太小，放大
            newZoom = (newZoom * minSpan.toFloat() / simulatedSpan.toFloat()).coerceIn(0.01f, 5f)
            lineSize = lineSizeFor(newZoom)
            total = lineSize.totalExtent
        }

        val marginBars = (chartSize.width / total).toInt()
        val marginPx = visibleWidth - 10 * total
        val centerIndex = (startIndex - (marginBars - rangeCount) / 2)
        // marginPx cancels the width term, so offsetX = −(centerIndex − 10) × total; spare bars
        // plus the 10 padding bars then split evenly on both sides of the range.
        val offsetX = visibleWidth - centerIndex * total - marginPx

        val newRange = computeVisibleRange(
            visibleWidth, visibleHeight,
            offsetX, total, markets.size
        )

        _state.update {
            it.copy(
                indexRange = newRange,
                offset = Offset(offsetX, 0f),
                lineSize = lineSize,
                zoom = s.zoom.copy(x = newZoom)
            )
        }
    }

    private fun changeIntervalNestingTimes(action: ChartSharedAction.ChangeIntervalNestingTimes) {
        // While loading, only requests from a reset load get through; others show a notice and are
        // dropped.
        if (_state.value.isLoading && !action.reset) {
            ToasterViewModel.showInfo("正在加载数据，请稍等...")
            return
        }
        val nestingTimeParams = action.nestingTimeParams
        // An empty request clears all nestings but leaves the viewport where it is.
        if (nestingTimeParams.isEmpty()) {
            _state.update { it.copy(intervalNestings = emptyList()) }
            return
        }

        val markets = _state.value.markets
        if (markets.isEmpty()) return

        val newIntervalNestings = mutableListOf<IntervalNesting>()
        var minIndex = Int.MAX_VALUE
        var maxIndex = Int.MIN_VALUE

        nestingTimeParams.forEach { nestingTimeParam ->
            val start = nestingTimeParam.startTime
            val end = nestingTimeParam.endTime

            // Entries with a blank start or end time are skipped and not kept.
            if (start.isNotBlank() && end.isNotBlank()) {
                val indexRange = computeIndexRange(_state.value.markets, nestingTimeParam)

                if (indexRange != null) {
                    val startIndex = indexRange.first
                    val endIndex = indexRange.last

                    newIntervalNestings.add(
                        IntervalNesting(
                            startTime = start,
                            endTime = end,
                            startIndex = startIndex,
                            endIndex = endIndex,
                            highlightSource = nestingTimeParam.highlightSource,
                            startExtremePrice = nestingTimeParam.startExtremePrice,
                            endExtremePrice = nestingTimeParam.endExtremePrice
                        )
                    )
                    // Taking min and max of both ends makes the union cover every nesting even
                    // when an end index comes before its start.
                    minIndex = min(minIndex, min(startIndex, endIndex))
                    maxIndex = max(maxIndex, max(startIndex, endIndex))
                } else {
                    // An entry with no matching bars is dropped and the view falls back to the
                    // right edge, unless later entries lead to centering.
                    resetViewport()
                }
            }
        }

        // 调整视图为区间范围，在上面 [newIntervalNestings] 构造完成后调用
        if (minIndex != Int.MAX_VALUE && maxIndex != Int.MIN_VALUE) {
            centerOnRange(minIndex, maxIndex)
        } else if (action.reset) {
            resetViewport()
        }

        // Written last, after any centering update, and holding only the entries that were
        // located.
        _state.update { it.copy(intervalNestings = newIntervalNestings) }
    }

    private fun applyGesture(action: ChartSharedAction.Gesture) {
        val s = _state.value
        val containerWidth = s.chartSize.width
        val oldZoom = s.zoom.x
        // Non-positive, NaN or infinite pinch factors count as 1; abs(NaN) <= MAX_VALUE is false.
        val gestureZoom = if (abs(action.zoom) <= Float.MAX_VALUE && action.zoom > 0f) {
            action.zoom
        } else {
            1f
        }
        val newZoom = if (gestureZoom == 1f) {
            oldZoom
        } else {
            // 缩放系数：缩小时额外乘 0.95，放大时额外乘 1.05
            val conservative = if (gestureZoom < 1f) gestureZoom * 0.95f else gestureZoom * 1.05f
            (oldZoom * conservative).coerceIn(0.05f, 5f)
        }
        val newLineSize = if (newZoom == oldZoom) s.lineSize else lineSizeFor(newZoom)
        val newTotal = newLineSize.totalExtent

        // compute new offset: keep the gesture centroid fixed while zooming, then apply the pan
        var newOffsetX = s.offset.x
        if (newZoom != oldZoom && containerWidth > 0f) {
            val ratio = newZoom / oldZoom
            val mouseX = action.centroid.x
            // Keeps the data point under the gesture centroid fixed while zooming; the pan is
            // added afterwards.
            newOffsetX = mouseX - (mouseX - newOffsetX) * ratio
        }
        newOffsetX += action.pan.x

        // Clamp offset: at most half the width, at least so that the last bar stays at the center
        val maxOffset = containerWidth / 2f
        // Same bounds as computeClampedOffset: bar 0 no further right than the center, the last
        // bar no further left than it.
        val minOffset = -(s.markets.size * newTotal - containerWidth + containerWidth / 2f)
        newOffsetX = newOffsetX.coerceIn(minOffset, maxOffset)

        // Update visible range from new offset and zoom
        val newVisibleRange = computeVisibleRange(
            containerWidth.toInt(), s.chartSize.height.toInt(),
            newOffsetX, newTotal, s.markets.size, s.indexRange
        )

        _state.update {
            it.copy(
                indexRange = newVisibleRange,
                offset = it.offset.copy(x = newOffsetX),
                lineSize = newLineSize,
                zoom = it.zoom.copy(x = newZoom)
            )
        }
    }

    private fun onGesture(action: ChartSharedAction.Gesture) {
        val s = _state.value
        if (s.markets.isEmpty()) return
        // A gesture with no pan and no zoom emits no new state.
        if (action.pan == Offset.Zero && action.zoom == 1f) return
        applyGesture(action)
    }

    /**
     * Width and spacing are each scaled by zoom and density; e.g. base 6 + 2, zoom 1.5, density 2
     * gives 18 and 6.
     */
    private fun computeLineSize(zoom: Float, density: Float): LineSize {
        val s = _state.value
        val safeDensity = density.positiveOrOne()
        return LineSize(
            s.baseLineSizeType.width * zoom * safeDensity,
            s.baseLineSizeType.spacing * zoom * safeDensity,
        )
    }

    /**
     * Uses the stored density, so it is only valid once applySharedSize has saved the current one.
     */
    private fun lineSizeFor(zoom: Float): LineSize {
        return computeLineSize(zoom, _state.value.densityScale)
    }

    private fun computeOffset(
        containerWidth: Int,
        totalWidth: Float,
        itemsSize: Int,
        reserveSpaceRatio: Float
    ): Offset {
        // Puts the end of the last bar at the right edge, then moves left by the reserved share:
        // width 800, 100 bars × 10 px, ratio 0.1 gives −200 − 80 = −280.
        val latestCandleRight = containerWidth.toFloat() - (itemsSize.toFloat() * totalWidth)
        val reservedRight = containerWidth.toFloat() * reserveSpaceRatio.coerceIn(0f, 1f)
        return Offset(latestCandleRight - reservedRight, 0f)
    }

    private fun computeVisibleRange(
        containerWidth: Int,
        containerHeight: Int,
        offsetX: Float,
        totalWidth: Float,
        itemsSize: Int,
        previousRange: IndexRange? = null
    ): IndexRange {
        val s = _state.value
        val markets = s.markets

        if (markets.isEmpty() || itemsSize <= 0 || totalWidth <= 0f) {
            return IndexRange(0, 0, 0.0, 0.0, 0.0)
        }

        // leftPx and rightPx are the data-space x positions under the chart's left and right
        // edges.
        val leftPx = -offsetX
        val rightPx = leftPx + containerWidth

        // One extra bar on each side includes partly visible bars; with offset −280, extent 10 and
        // width 800 this gives start 27 and end min(100, 109) = 100.
        val start = (max(0, (leftPx / totalWidth).toInt() - 1)).coerceIn(0, markets.size - 1)
        val end = (min(itemsSize, (rightPx / totalWidth).toInt() + 1)).coerceIn(0, markets.size)

        // Guarantees at least one bar, so priceRangeOf always scans a non-empty range.
        val safeEnd = if (start >= end) (start + 1).coerceAtMost(markets.size) else end
        if (previousRange != null && previousRange.first == start && previousRange.last == safeEnd) {
            return previousRange
        }

        val (lowest, highest) = priceRangeOf(markets, start, safeEnd)
        val range = (highest - lowest)
        // Pads the price span by 20% on charts taller than 250 px and 40% otherwise, or by 0.1
        // when flat; low 10, high 20 at height 400 gives 8 to 22 with span 14.
        val pad = if (range == 0.0) 0.1 else range * (if (containerHeight > 250) 0.2 else 0.4)
        return IndexRange(start, safeEnd, lowest - pad, highest + pad, (highest + pad) - (lowest - pad))
    }

    companion object {
        /**
         * Both use one preference key, the same one the drawingController lambdas pass through.
         */
        private fun loadSavedColor(): Long {
            return Prefs.instance.getLong2("drawing_last_color", 4280579317L)
        }

        private fun saveDrawingColor(value: Long) {
            Prefs.instance.setLong("drawing_last_color", value)
        }
    }
}
