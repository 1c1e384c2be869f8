/*
 * Tone of a chart status, set by ChartStatusResolver for each case.
 */
package dzx.chan.client.screen.favorite

enum class StatusLevel {
    NORMAL,
    WARNING,
    ERROR,
    HISTORY,
    PENDING
}
