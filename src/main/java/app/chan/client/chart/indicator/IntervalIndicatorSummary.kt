package app.chan.client.chart.indicator

import app.chan.client.chart.model.IntervalNesting

/**
 * 某一级别的指标摘要：级别 + 摘要文本。
 */
data class IntervalIndicatorSummary(val interval: IntervalNesting, val text: String)
