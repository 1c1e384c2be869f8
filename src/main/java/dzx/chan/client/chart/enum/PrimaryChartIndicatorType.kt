/*
 * Lists the indicators the main chart can show, each with a title, a description, and flags for
 * whether a config entry and an on/off switch appear. GRID, SCALE, CH and LTP are the only entries
 * that hide the switch. requiresVipFeature marks the divergence and buy and sell point entries,
 * and of finds an entry from stored text.
 */
package dzx.chan.client.chart.enum

import kotlinx.serialization.Serializable

/**
 * configVisible defaults to false and switchVisible to true, so GRID is the only entry left
 * without a config entry.
 */
@Serializable
enum class PrimaryChartIndicatorType(
    val title: String,
    val desc: String,
    val configVisible: Boolean = false,
    val switchVisible: Boolean = true,
) {
    GRID(
        title = "GRID",
        desc = "网格背景",
        switchVisible = false,
    ),
    SCALE(
        title = "SCALE",
        desc = "刻度标签",
        configVisible = true,
        switchVisible = false,
    ),
    MA(
        title = "MA",
        desc = "MA:移动平均线",
        configVisible = true,
    ),
    EMA(
        title = "EMA",
        desc = "EMA:指数移动平均线",
        configVisible = true,
    ),
    BOLL(
        title = "BOLL",
        desc = "BOLL:布林线",
        configVisible = true,
    ),
    /**
     * The title FIB differs from the name FIBONACCI, so of accepts either of them.
     */
    FIBONACCI(
        title = "FIB",
        desc = "FIB:斐波那契",
        configVisible = true,
    ),
    CH(
        title = "十字线",
        desc = "十字线",
        configVisible = true,
        switchVisible = false,
    ),
    LTP(
        title = "最新价格线",
        desc = "最新价格线",
        configVisible = true,
        switchVisible = false,
    ),
    PEN(
        title = "笔",
        desc = "笔",
        configVisible = true,
    ),
    SEGMENT(
        title = "线段",
        desc = "线段",
        configVisible = true,
    ),
    PEN_PIVOT(
        title = "笔中枢",
        desc = "笔中枢",
        configVisible = true,
    ),
    SEGMENT_PIVOT(
        title = "线段中枢",
        desc = "线段中枢",
        configVisible = true,
    ),
    TREND(
        title = "走势",
        desc = "走势",
        configVisible = true,
    ),
    SEGMENT_TOP_DIVERGENCE(
        title = "顶背",
        desc = "顶背",
        configVisible = true,
    ),
    SEGMENT_BOTTOM_DIVERGENCE(
        title = "底背",
        desc = "底背",
        configVisible = true,
    ),
    INTERVAL_SELECTION(
        title = "区间选择",
        desc = "区间选择",
        configVisible = true,
    ),
    BUY1_POINT(
        title = "1B",
        desc = "1B:一买",
        configVisible = true,
    ),
    BUY2_POINT(
        title = "2B",
        desc = "2B:二买",
        configVisible = true,
    ),
    BUY3_POINT(
        title = "3B",
        desc = "3B:三买",
        configVisible = true,
    ),
    SELL1_POINT(
        title = "1S",
        desc = "1S:一卖",
        configVisible = true,
    ),
    SELL2_POINT(
        title = "2S",
        desc = "2S:二卖",
        configVisible = true,
    ),
    SELL3_POINT(
        title = "3S",
        desc = "3S:三卖",
        configVisible = true,
    ),
    ;

    /**
     * True for the two segment divergence entries and the six buy and sell point entries. Every
     * other entry, including PEN and TREND, returns false.
     */
    fun requiresVipFeature(): Boolean {
        return when (this) {
            SEGMENT_TOP_DIVERGENCE,
            SEGMENT_BOTTOM_DIVERGENCE,
            BUY1_POINT,
            BUY2_POINT,
            BUY3_POINT,
            SELL1_POINT,
            SELL2_POINT,
            SELL3_POINT -> true
            else -> false
        }
    }

    companion object {

        /**
         * Matches text against each entry's name, title or desc and returns the first match in
         * declaration order. It returns null when nothing matches or when text is null. For
         * example, "FIB" and "FIBONACCI" both give FIBONACCI.
         */
        fun of(text: String?): PrimaryChartIndicatorType? {
            return entries.firstOrNull {
                it.name == text || it.title == text || it.desc == text
            }
        }
    }
}
