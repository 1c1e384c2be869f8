package chan.client.api

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

@Immutable
class BacktestRepository {

    // Serializable request body holding a backtest record to be saved.
    @Serializable
    private data class BacktestRecordSaveRequest(
        val recordId: String,
        val strategyName: String,
        val createdAt: String,
        val securityCode: String,
        val securityName: String,
        val securityType: String,
        val freq: String,
        val adjustmentType: String,
        val startDate: String?,
        val endDate: String?,
        val actualStartDate: String?,
        val actualEndDate: String?,
        val initialCash: Double,
        val finalEquity: Double,
        val totalReturn: Double,
        val annualizedReturn: Double,
        val maxDrawdown: Double,
        val tradeCount: Int,
        val winRate: Double,
        val profitFactor: Double?,
        val recordJson: String,
    )
}
