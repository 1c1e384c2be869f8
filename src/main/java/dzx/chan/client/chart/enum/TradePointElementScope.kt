/*
 * Decides which chart element kinds a trade-point scope covers, and builds the label text shown
 * for that scope.
 */
package dzx.chan.client.chart.enum

import app.chan.client.chart.model.ChartElementKind
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("dzx.chan.client.chart.enum.TradePointElementScope")
enum class TradePointElementScope(
    val title: String
) {
    ALL("所有"),
    PEN("笔"),
    SEGMENT("段");

    fun matches(kind: ChartElementKind): Boolean {
        return when (this) {
            // ALL accepts every element kind.
            ALL -> true
            PEN -> kind == ChartElementKind.PEN
            SEGMENT -> kind == ChartElementKind.SEGMENT
        }
    }

    fun displayText(title: String): String {
        return when (this) {
            ALL -> this.title
            // PEN and SEGMENT prefix the given title with their own, e.g. 笔：X; ALL ignores the
            // argument.
            PEN, SEGMENT -> "${this.title}：$title"
        }
    }
}
