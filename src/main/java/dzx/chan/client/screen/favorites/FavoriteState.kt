/*
 * Immutable UI state for the favorites screen. It holds a left-pane collapse flag, a favorites
 * flag, an optional security, and the chart settings: adjustment, frequency, view type and layout
 * window. Defaults are QFQ adjustment, daily frequency and a K-line view.
 */
package dzx.chan.client.screen.favorites

import androidx.compose.runtime.Stable
import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.chart.enum.ChartViewType
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.chart.enum.LayoutWindowType
import dzx.chan.client.model.Security

@Stable
data class FavoriteState(
    val isLeftCollapsed: Boolean = false,
    val addedToFavorites: Boolean = false,
    val security: Security? = null,
    val adjustmentType: AdjustmentType = AdjustmentType.QFQ,
    val klineFreq: KlineFreq = KlineFreq.DAY,
    val chartMode: ChartViewType = ChartViewType.KLINE,
    val layoutWindowType: LayoutWindowType = LayoutWindowType.H1,
    val intervalCleanBtnVisible: Boolean = false,
)
