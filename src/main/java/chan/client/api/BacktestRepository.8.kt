package chan.client.api

import androidx.compose.runtime.Immutable
import dzx.chan.client.chart.enum.AdjustmentType
import kotlinx.serialization.Serializable

@Immutable
object BacktestRepository {
    /**
     * Private, so only code inside this object can build a delete body.
     */
    @Serializable
    private data class BacktestRecordDeleteRequest(
        val recordId: String
    )

    /**
     * A response with no items field decodes as an empty list instead of failing.
     */
    @Serializable
    internal data class BacktestRecordListResponse(
        val items: List<BacktestRecordItem> = emptyList()
    )

    /**
     * Fields without defaults must be present when decoding or deserialization fails; all others
     * fall back to the defaults shown.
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
        val errorMessage: String? = null
    )
}
