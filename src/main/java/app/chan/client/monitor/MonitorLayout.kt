/*
 * Lists the multi-chart page layouts, each pairing a display title with how many chart cells it
 * shows.
 */
package app.chan.client.monitor

import kotlinx.serialization.Serializable

// 多图布局：决定一页可显示几个图表格子。
@Serializable
enum class MonitorLayout(val title: String, val count: Int) {
    SINGLE("单图", 1),
    COLUMNS("左右两图", 2),
    /**
     * Shares count 2 with COLUMNS, so only the title tells the two apart.
     */
    ROWS("上下两图", 2),
    TOP("上大下二", 3),    // 一大二小：上方大图 + 下方两小图
    BOTTOM("上二下大", 3), // 上方两小图 + 下方大图
    LEFT("左大右二", 3),   // 左大右小
    RIGHT("左二右大", 3),  // 左小右大
    GRID("四图等分", 4),
    GRID_6("上三下三", 6),
}
