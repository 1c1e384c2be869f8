/*
 * Lists the chart commands that toChartKeyAction can produce from a key press.
 */
package dzx.chan.client.screen.favorite

internal enum class ChartKeyAction {
    ESCAPE,
    DELETE_SELECTED,
    CONSUME_DELETE,
    UNDO,
    REDO
}
