package app.chan.client.chart.model

import androidx.compose.runtime.Stable

/**
 * BOLL布林带技术指标
 * 
 * 布林带由三条线组成：
 * - 中轨
 * - 上轨
 * - 下轨
 */
@Stable
data class BOLLData(
    val middle: Double,
    val upper: Double,
    val lower: Double
)
