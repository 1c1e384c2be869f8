/*
 * Six commands for zooming the chart and stepping through its bars.
 */
package app.chan.client.chart.model

enum class ChartNavigationAction {
    ZOOM_IN,
    ZOOM_OUT,
    PREVIOUS_BAR,
    NEXT_BAR,
    FIRST_BAR,
    LAST_BAR,
}
