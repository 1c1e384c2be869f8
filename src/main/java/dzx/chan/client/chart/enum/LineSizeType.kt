/*
 * Three serializable line presets, each pairing a stroke width with a spacing.
 */
package dzx.chan.client.chart.enum

import kotlinx.serialization.Serializable

@Serializable
enum class LineSizeType(val width: Float, val spacing: Float) {

    SMALL(4.0F, 1.5f),

    NORMAL(6.0F, 2.0f),

    LARGE(10.0f, 3.0f),
     ;
}
