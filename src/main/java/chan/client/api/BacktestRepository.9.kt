package chan.client.api

import androidx.compose.runtime.Immutable
import dzx.chan.client.chart.enum.AdjustmentType
import kotlinx.serialization.Serializable

// BacktestRecordItem holds the summary fields of one stored backtest, with the serialization
// defaults for its optional fields.
@Immutable
class BacktestRepository {
    /**
     * Fields with no default (recordId, strategyName, createdAt, securityCode, securityName, freq,
     * totalReturn, tradeCount) must be present when decoding, or kotlinx.serialization throws; an
     * absent status decodes as SUCCESS and absent amounts as 0.0.
     */
    @Serializable
    data class BacktestRecordItem(
        val recordId: String,
        val strategyName: String,
        val createdAt: String,
        val securityCode: String,
        val securityName: String,
        val securityType: String = "STK",
        val freq: String,
        val adjustmentType: String = AdjustmentType.QFQ.code,
        val startDate: String? = null,
        val endDate: String? = null,
        val actualStartDate: String? = null,
        val actualEndDate: String? = null,
        val initialCash: Double = 0.0,
        val finalEquity: Double = 0.0,
        val totalReturn: Double,
        val annualizedReturn: Double = 0.0,
        val maxDrawdown: Double = 0.0,
        val tradeCount: Int,
        val winRate: Double = 0.0,
        val profitFactor: Double? = null,
        val status: String = "SUCCESS",
        val errorMessage: String? = null,
    )

}
