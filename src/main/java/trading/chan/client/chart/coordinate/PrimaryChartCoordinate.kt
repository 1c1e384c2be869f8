package trading.chan.client.chart.coordinate

import androidx.compose.ui.geometry.Offset
import kotlinx.serialization.Serializable

/**
 * An abstract class for the primary chart coordinates (kline, pen, segment, pivot...etc)
 */
@Serializable
sealed class PrimaryChartCoordinate {

    /**
     * Hit test for a pointer offset, in the same space as the stored positions. Each subtype
     * defines its own hit area.
     */
    abstract fun contains(offset: Offset): Boolean

    companion object
}
