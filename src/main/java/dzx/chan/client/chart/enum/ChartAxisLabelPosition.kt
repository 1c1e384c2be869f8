/*
 * Serializable set of three choices for where chart axis labels go.
 */
package dzx.chan.client.chart.enum

import kotlinx.serialization.Serializable

@Serializable
enum class ChartAxisLabelPosition {
    AUTO,
    RIGHT_OUTSIDE,
    LEFT_OVERLAY,
}
