/*
 * Enumerates the two orientations, horizontal and vertical.
 */
package dzx.chan.client.chart.enum

enum class Orientation2 {
    /** 横向 */
    Horizontal,

    /** 垂直 */
    Vertical
}
