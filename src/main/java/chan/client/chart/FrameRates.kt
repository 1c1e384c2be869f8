package chan.client.chart

/** 图表的目标刷新率（fps）：[lowPower] 为 true 时 30fps，否则 60fps。 */
fun frameRateFor(lowPower: Boolean): Int = if (lowPower) 30 else 60
