package app.chan.client.chart.indicator

import kotlin.ranges.coerceAtLeast

/**
 * 周期选取：[useFixed] 开启时用 [fixed]，否则用 [requested]，且不小于 2。
 */
fun pickPeriod(useFixed: Boolean, requested: Int, fixed: Int): Int =
    if (useFixed) fixed else requested.coerceAtLeast(2)
