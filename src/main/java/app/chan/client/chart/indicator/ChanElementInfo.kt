package app.chan.client.chart.indicator

/**
 * 元素的精简数据面板：标题加一组 标签→数值 行，可选滚动。
 */
internal data class ChanElementInfo(
    val title: String,
    val rows: List<Pair<String, String>>,
    val scrollable: Boolean = false
)
