/*
 * Three pivot label kinds; formatPivotValue gives each its text.
 */
package dzx.chan.client.chart.timeshare

enum class PivotKind {
    ZG,
    ZD,
    EXTREME,
}
