package chan.client.api

import androidx.compose.runtime.Immutable
import co.touchlab.kermit.Logger
import quant.chan.client.screen.backtest.BacktestRunRecord
import app.chan.client.util.AuthHttpClient
import app.chan.client.util.HttpBase
import app.chan.client.util.JsonConfig
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.reflect.typeOf
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.encodeToString

@Immutable
class BacktestRepository {

    suspend fun saveRecord(record: BacktestRunRecord): Result<Unit> {
        val result = record.result
        // Arguments are positional, so their order must match the BacktestRecordSaveRequest
        // constructor.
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
        return request<BacktestRecordSaveRequest, Unit>(
            path = "/backtest/record/save",
            method = HttpMethod.Post,
            body = saveRequest,
            timeoutMs = 15_000L,
        )
    }

    private suspend inline fun <reified T, reified R> request(
        path: String,
        method: HttpMethod,
        body: T? = null,
        timeoutMs: Long,
    ): Result<R> {
        val client = AuthHttpClient.authedClient
        val result: Result<R> = try {
            // The coroutine deadline and the client's request and socket timeouts use the same
            // value, and whichever fires first is reported with the same timeout message.
            withTimeout(timeoutMs.milliseconds) { client.sendPathRequest<T, R>(path, method, body, timeoutMs) }
        } catch (e: TimeoutCancellationException) {
            Result.failure(Exception("请求超时!"))
        } catch (e: HttpRequestTimeoutException) {
            Result.failure(Exception("请求超时!"))
        } catch (throwable: Throwable) {
            when (throwable) {
                is CancellationException -> throw throwable
                is IOException -> {
                    HttpBase.logger.e(throwable) { "连接失败: ${throwable.message}" }
                    Result.failure(Exception("连接失败，请检查网络环境是否正常!"))
                }
                else -> {
                    HttpBase.logger.e(throwable) { "请求失败: ${throwable.message}" }
                    Result.failure(HttpBase.toException(throwable, "系统忙，请稍后重试！"))
                }
            }
        }
        // Every failure, including the ones built above, is passed once more through
        // HttpBase.toException with "请求失败" as the fallback.
        return result.exceptionOrNull()?.let {
            Result.failure(HttpBase.toException(it, "请求失败"))
        } ?: result
    }

    private suspend inline fun <reified T, reified R> HttpClient.sendPathRequest(
        path: String,
        method: HttpMethod,
        body: T?,
        timeoutMs: Long,
    ): Result<R> {
        HttpBase.logger.d { "$method $path, $body" }

        val response: HttpResponse = request(path) {
            this.method = method
            // GET requests carry no body and no JSON content type.
            if (method != HttpMethod.Get) {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            timeout {
                requestTimeoutMillis = timeoutMs
                socketTimeoutMillis = timeoutMs
            }
        }.also {
            HttpBase.logger.d { "Response: ${it.bodyAsText()}" }
        }

        // Only exactly 200 counts as success; any other status, 204 included, fails with the
        // status description as its message.
        return if (response.status != HttpStatusCode.OK) {
            Result.failure(Exception(response.status.description))
        } else {
            // If decoding fails, its cause is rethrown when that cause is an Exception, so the
            // failure carries the underlying error.
            runCatching<R> {
                // For a Unit result the body is never decoded, so an empty or non-JSON reply still
                // succeeds.
                if (typeOf<R>() == typeOf<Unit>()) {
                    Unit as R
                } else {
                    response.body()
                }
            }.recoverCatching { exception -> throw exception.cause as? Exception ?: exception }
        }
    }

}
