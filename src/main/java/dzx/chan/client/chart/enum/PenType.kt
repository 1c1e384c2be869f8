/*
 * Pen-forming rules, each with a label, a description and a minimum count of valid bars, that
 * check whether a span of ChanMarketData can form a pen. isValidPen first requires at least five
 * bars in the inclusive index range. SIMPLE passes on that check alone, while the other types also
 * count entries whose isValid is set, through getValidKlineNum.
 */
package dzx.chan.client.chart.enum

import app.chan.client.chart.model.ChanMarketData
import kotlinx.serialization.Serializable

@Serializable
enum class PenType(
    val flag: String,
    private val minValidKlineNum: Int,
    val desc: String,
) {
    STRICT(
        flag = "旧笔",
        minValidKlineNum = 5,
        desc = "也叫严格笔，处理完包含关系后，由至少 5 根 K 线组成，相邻的顶底分型之间至少有 1 根独立 K 线。",
    ),
    LAX(
        flag = "新笔",
        minValidKlineNum = 4,
        desc = "也叫宽松笔，顶分型与底分型经过包含处理后，不允许共用 K 线，顶分型中最高 K 线和底分型的最低 K线之间（不包括这两 K 线），不考虑包含关系，至少有 3 根（包括 3 根）以上 K 线",
    ),
    SIMPLE(
        flag = "简笔",
        minValidKlineNum = 5,
        desc = "处理包含关系只用来区分顶底分型，相邻的顶底分型（含）之间由至少 5 根未经包含关系处理的 K 线组成。",
    ),
    ;

    /**
     * For SIMPLE this returns the raw inclusive span length. Otherwise it counts the entries
     * flagged isValid between the two indices, both inclusive.
     */
    private fun getValidKlineNum(
        list: List<ChanMarketData>,
        startIndex: Int = 0,
        endIndex: Int = list.size - 1,
    ): Int {
        return if (SIMPLE == this) {
            endIndex - startIndex + 1
        } else {
            var validKlineNum = 0
            for (i in startIndex..endIndex) {
                if (list[i].isValid) {
                    validKlineNum++
                }
            }
            validKlineNum
        }
    }

    fun isValidPen(
        list: List<ChanMarketData>,
        startIndex: Int = 0,
        endIndex: Int = list.size - 1,
    ): Boolean {
        // The span length is inclusive, so indices 3..7 give 5 bars, the minimum that passes.
        return if (endIndex - startIndex + 1 < 5) {
            false
        } else if (SIMPLE == this) {
            true
        } else {
            // Example: LAX over 6 bars with 4 valid entries passes (4 >= 4), while STRICT over the
            // same bars fails because it needs 5.
            getValidKlineNum(list, startIndex, endIndex) >= minValidKlineNum
        }
    }
}
