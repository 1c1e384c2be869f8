package chan.client.api

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Immutable
class BacktestRepository {
    /**
     * Unknown keys are skipped, so fields the server adds later do not make decoding throw.
     */
    private val backtestRepoJson = Json { ignoreUnknownKeys = true }
    
    @Serializable
    data class BacktestTaskResponse(
        val task: BacktestTaskItem,
    )
    
    /**
     * Only taskId, taskType and status are required. The other fields decode as empty strings when
     * absent.
     */
    @Immutable
    @Serializable
    data class BacktestTaskItem(
        val taskId: String,
        val taskType: String,
        val status: String,
        val recordId: String = "",
        val strategyName: String = "",
        val securityName: String = "",
        val resultJson: String = "",
        val errorMessage: String = "",
        val createdAt: String = "",
        val startedAt: String = "",
        val finishedAt: String = "",
        val updatedAt: String = "",
    )
    
    /**
     * A missing records key decodes to an empty list.
     */
    @Serializable
    data class BacktestRecordListResponse(
        val records: List<BacktestRecordItem> = emptyList(),
    )

    /**
     * Fields without defaults are required, so decoding fails when one is absent. Missing metrics
     * decode as 0.0, which cannot be told apart from a real zero, while profitFactor and the dates
     * stay null.
     */
    @Immutable
    @Serializable
    data class BacktestRecordItem(
        val recordId: String,
        val clientInstanceId: String,
        val deviceLabel: String,
        val strategyName: String,
        val createdAt: String,
        val securityCode: String,
        val securityName: String,
        val startDate: String? = null,
        val endDate: String? = null,
        val actualStartDate: String? = null,
        val actualEndDate: String? = null,
        val initialCash: Double = 0.0,
        val finalEquity: Double = 0.0,
        val totalReturn: Double = 0.0,
        val annualizedReturn: Double = 0.0,
        val maxDrawdown: Double = 0.0,
        val tradeCount: Int = 0,
        val winRate: Double = 0.0,
        val profitFactor: Double? = null,
        val recordJson: String = "",
    )

    @Serializable
    private data class BacktestTaskSubmitRequest(
        val recordId: String,
        val strategyName: String,
        val createdAt: String,
        val securityName: String,
        val paramsJson: String,
    )

    /**
     * A response without a record decodes to null instead of failing.
     */
    @Serializable
    private data class BacktestTaskSubmitResponse(
        val record: BacktestRecordItem? = null,
    )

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
