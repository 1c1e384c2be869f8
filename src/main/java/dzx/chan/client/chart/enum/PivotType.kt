/*
 * Serializable choice of whether a pivot is built from pens or from segments.
 */
package dzx.chan.client.chart.enum

import kotlinx.serialization.Serializable

@Serializable
enum class PivotType {

    PEN,
    SEGMENT,
}
