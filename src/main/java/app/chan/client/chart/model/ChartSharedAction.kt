package app.chan.client.chart.model

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.enum.SecurityType

/**
 * Chart actions. Because the class is sealed, every subtype is declared in this file, so an
 * exhaustive when over ChartSharedAction needs no else branch, and it stops compiling when a new action
 * is added until that action is handled. Reset and Refresh carry no data and are singletons. The
 * data-class actions compare equal whenever all their fields match.
 */
sealed class ChartSharedAction {

    /**
     * chart size
     */
    data class ChartSharedSizeChanged(val size: Size, val densityScale: Float) : ChartSharedAction()

    // ==== 加载 ====

    /**
     * 加载数据
     */
    data class LoadData(
        val reset: Boolean,
        val securityType: SecurityType,
        val klineFreq: KlineFreq,
        val markets: List<MarketData>,
        val chan: Chan,
        val rightBlankRatio: Float,
    ) : ChartSharedAction()

    // ==== 重置 ====

    /**
     * 重置
     */
    object Reset : ChartSharedAction()

    /**
     * 刷新
     */
    object Refresh : ChartSharedAction()

    // ==== 加载 ====
    /**
     * 改变加载状态
     */
    data class ChangeLoading(val isLoading: Boolean) : ChartSharedAction()

    // ==== 滚动\缩放 ====
    /**
     * 平移、缩放
     */
    data class Gesture(
        val centroid: Offset,
        val pan: Offset,
        val zoom: Float,
    ) : ChartSharedAction()

    /**
     * 滚动，按住拖动
     */
    data class Scroll(val delta: Offset) : ChartSharedAction()

    /**
     * 导航视口
     */
    data class NavigateViewport(val action: ChartNavigationAction) : ChartSharedAction()

    /**
     * 改变可视范围
     */
    data class ChangeVisibleRange(val startIndex: Int, val endIndex: Int) : ChartSharedAction()

    // ==== 其它 ====

    /**
     * 改变页边距顶部
     */
    data class ChangeMarginTop(val marginTop: Float) : ChartSharedAction()

    /**
     * 改变K线周期
     */
    data class ChangeKlineFreq(val klineFreq: KlineFreq) : ChartSharedAction()

    /**
     * 改变缠论配置
     */
    data class ChangeChanData(val chan: Chan) : ChartSharedAction()

    /**
     * 改变区间套
     */
    data class ChangeIntervalNestings(val intervalNestings: List<IntervalNesting>) :
        ChartSharedAction()

    /**
     * 改变K线周期的一个区间套的次级K线周期集合
     */
    data class ChangeIntervalNestingTimes(
        val nestingTimeParams: List<NestingTimeParam>,
        val reset: Boolean = false
    ) : ChartSharedAction()
}
