/*
 * Converts backtest run records into JSON requests for a remote record service and maps its
 * responses back into run records. saveRecord flattens a record's params and summary into a save
 * request and also embeds the whole record, serialized with JsonConfig.json, as recordJson.
 * fetchRecordDetail later decodes that same string with JsonConfig.json, so both sides must keep
 * one format. Most calls go through apiCall and return a Result; deleteRecord with a token applies
 * its own timeout and error mapping instead. The nested serializable classes are the request and
 * response bodies.
 */
package chan.client.api

import androidx.compose.runtime.Immutable
import app.chan.client.util.AuthHttpClient
import app.chan.client.util.HttpClientUtil
import app.chan.client.util.JsonConfig
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.http.HttpMethod
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import dzx.chan.client.chart.enum.AdjustmentType
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import quant.chan.client.screen.backtest.BacktestRunRecord

/**
 * The class keeps no mutable state; its only property is a read-only Json configuration.
 */
@Immutable
class BacktestRepository {

    /**
     * Arguments are passed by position, so their order must match the field order of
     * BacktestRecordSaveRequest; swapping startDate and endDate would still compile, since both
     * are String?.
     */
    suspend fun saveRecord(record: BacktestRunRecord): Result<Unit> {
        val result = record.result
        val saveRequest = BacktestRecordSaveRequest(
            record.id,
            record.strategyName,
            record.createdAt,
            result.params.code,
            result.securityName,
            result.params.securityType.name,
            result.params.freq.code,
            result.params.adjustmentType.code,
            result.params.startDate,
            result.params.endDate,
            record.actualStartDate,
            record.actualEndDate,
            result.summary.initialCash,
            result.summary.finalEquity,
            result.summary.totalReturn,
            result.summary.annualizedReturn,
            result.summary.maxDrawdown,
            result.summary.tradeCount,
            result.summary.winRate,
            // Only finite profit factors are sent.
            result.summary.profitFactor.takeIf { it.isFinite() },
            JsonConfig.json.encodeToString(record),
        )
        // The response body is read as Unit, so a success result carries no data from the server.
        return apiCall<Unit>("/backtest/record/save", saveRequest)
    }

    /** With a token the call goes through the request executor and carries it; otherwise the session's. */
    suspend fun deleteRecord(
        recordId: String,
        authToken: String?,
    ): Result<Unit> {
        // Without a token, the same path and body go through apiCall, which supplies its own
        // timeout and error handling.
        if (authToken == null) return apiCall<Unit>("/backtest/record/delete", BacktestRecordDeleteRequest(recordId = recordId))
        // The same 15 000 ms limits both the coroutine through withTimeout and the request through
        // runRequest.
        val timeoutMillis = 15_000L
        val timeout = timeoutMillis.milliseconds
        return try {
            withTimeout(timeout) {
                // The token path runs without retry.
                runRequest(
                    AuthHttpClient.authedClient, "/backtest/record/delete", false, HttpMethod.Post,
                    BacktestRecordDeleteRequest(recordId = recordId), timeoutMillis, authToken,
                ).map { }
            }
        } catch (e: TimeoutCancellationException) {
            // A coroutine timeout and a Ktor request timeout both end in the same failure message.
            Result.failure(Exception("请求超时!"))
        } catch (e: HttpRequestTimeoutException) {
            Result.failure(Exception("请求超时!"))
        } catch (e: CancellationException) {
            // TimeoutCancellationException is a subclass of CancellationException, so its catch
            // must come first; otherwise timeouts would be rethrown instead of becoming failures.
            throw e
        } catch (e: IOException) {
            // I/O errors are logged and reported as a connection failure rather than passed up
            // raw.
            HttpClientUtil.logger.e(e) { "连接失败: ${e.message}" }
            Result.failure(Exception("连接失败，请检查网络环境是否正常!"))
        } catch (e: Throwable) {
            // Any other error is logged and wrapped by HttpClientUtil.wrapException, with a
            // fallback message.
            HttpClientUtil.logger.e(e) { "请求失败: ${e.message}" }
            Result.failure(HttpClientUtil.wrapException(e, "系统忙，请稍后重试！"))
        }
    }

    /**
     * Loads the list of backtest record summaries and maps the items into run records; an
     * exception thrown while mapping becomes a failed result.
     */
    suspend fun listRecordSummaries(): Result<List<BacktestRunRecord>> =
        apiCall<BacktestRecordListResponse>("/backtest/record/summary/list").mapCatching { response ->
            response.items.map { toRunRecord(it) }
        }

    /**
     * Yields success(null) when the response has no usable recordJson, and failure on timeout,
     * network error, an error status or code, or undecodable JSON.
     */
    suspend fun fetchRecordDetail(recordId: String): Result<BacktestRunRecord?> = runCatching {
        // coroutineScope supplies the scope that invokeAsync needs. runCatching traps errors, and
        // getOrElse rethrows cancellation so that cancelling the caller is not turned into a
        // failed result. A null or blank recordJson then maps to success(null).
        kotlinx.coroutines.coroutineScope {
            dzx.chan.client.api.BacktestRepository.RecordDetailFetch(app.chan.client.util.AuthHttpClient.authedClient, "/backtest/record/detail", true,
                io.ktor.http.HttpMethod.Post, BacktestRecordDetailRequest(recordId), 15_000L).invokeAsync(this)
        }
    }.getOrElse { if (it is CancellationException) throw it; Result.failure(it) }.mapCatching { detail ->
            detail?.recordJson?.takeIf { !it.isBlank() }?.let { json ->
                JsonConfig.json.decodeFromString<BacktestRunRecord>(json)
            }
        }

    /**
     * Keys that the target class lacks are ignored, so extra fields from the server do not cause a
     * decoding error.
     */
    private val backtestRepoJson = Json { ignoreUnknownKeys = true }
    
    /**
     * The response wraps exactly one task item, under the key task.
     */
    @Serializable
    data class BacktestTaskResponse(
        val task: BacktestTaskItem,
    )
    
    /**
     * Only taskId, taskType and status are required; a missing optional field decodes as an empty
     * string.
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
     * A response without items decodes to an empty list, so listRecordSummaries then yields an
     * empty success.
     */
    @Serializable
    internal data class BacktestRecordListResponse(
        val items: List<BacktestRecordItem> = emptyList()
    )

    /**
     * A missing securityType decodes as "STK", adjustmentType as the QFQ code and status as
     * "SUCCESS". recordId, strategyName, createdAt, securityCode, securityName and freq must be
     * present.
     */
    @Immutable
    @Serializable
    data class BacktestRecordItem(
        val recordId: String,
        val clientInstanceId: String = "",
        val deviceLabel: String = "",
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
        val totalReturn: Double = 0.0,
        val annualizedReturn: Double = 0.0,
        val maxDrawdown: Double = 0.0,
        val tradeCount: Int = 0,
        val winRate: Double = 0.0,
        val profitFactor: Double? = null,
        val recordJson: String = "",
        val status: String = "SUCCESS",
        val errorMessage: String? = null,
    )

    /**
     * The task's parameters travel as one JSON string in paramsJson, not as separate fields.
     */
    @Serializable
    private data class BacktestTaskSubmitRequest(
        val recordId: String,
        val strategyName: String,
        val createdAt: String,
        val securityName: String,
        val paramsJson: String,
    )

    /**
     * A missing record decodes as null.
     */
    @Serializable
    private data class BacktestTaskSubmitResponse(
        val record: BacktestRecordItem? = null,
    )

    @Serializable
    private data class BacktestRecordDeleteRequest(
        val recordId: String
    )

    @Serializable
    private data class BacktestRecordDetailRequest(val recordId: String)

    /**
     * Both a missing recordJson and a blank one end up as a null record in fetchRecordDetail.
     */
    @Serializable
    internal data class BacktestRecordDetailResponse(
        val recordJson: String? = null
    )

    /**
     * profitFactor is null whenever saveRecord found the summary value non-finite; for example, an
     * infinite factor is sent as null.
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
