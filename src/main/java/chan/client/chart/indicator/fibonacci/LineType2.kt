/*
 * Names the two kinds of chart line, pen and segment, each with a Chinese display label.
 */
package chan.client.chart.indicator.fibonacci

enum class LineType2(val label: String) {
    PEN("笔"),
    SEGMENT("线段")
}
