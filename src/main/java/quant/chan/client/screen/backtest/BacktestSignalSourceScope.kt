/*
 * Scopes of chart element kinds that backtest signals may use, each with a display label.
 */
package quant.chan.client.screen.backtest

import app.chan.client.chart.model.ChartElementKind
import kotlinx.serialization.Serializable

@Serializable
/** 回测信号来源的中枢范围。 */
enum class BacktestSignalSourceScope(
    val label: String,
) {
    ALL("所有中枢"),
    PEN("笔中枢"),
    SEGMENT("段中枢")
    ;

    /**
     * ALL accepts every kind, while PEN and SEGMENT each accept only their own kind.
     */
    fun matches(kind: ChartElementKind): Boolean = when (this) {
        ALL -> true
        PEN -> kind == ChartElementKind.PEN
        SEGMENT -> kind == ChartElementKind.SEGMENT
    }
}
