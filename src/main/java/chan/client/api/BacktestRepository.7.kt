package chan.client.api

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

/**
 * Compose treats instances as unchanging, so keep this class free of mutable state.
 */
@Immutable
class BacktestRepository {

    /**
     * Property names become the serialized keys, so renaming one changes the payload; recordJson
     * is encoded as a string, not a nested object.
     */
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
