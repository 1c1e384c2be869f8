/*
 * The four arrow directions that ArrowKeyHandler reports and calculateOffset moves by.
 */
package dzx.chan.client.chart.timeshare

enum class Direction {
    LEFT, RIGHT, UP, DOWN
}
