package chan.client.api

import androidx.compose.runtime.Immutable
import quant.chan.client.screen.backtest.BacktestRunRecord
import app.chan.client.util.AuthHttpClient
import app.chan.client.util.HttpClientUtil
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

private const val TIMEOUT_MILLIS = 15_000L

@Immutable
class BacktestRepository {

    /**
     * Loads the list of backtest record summaries: sends the request under a timeout, turns each
     * failure into a result with a message, and maps the successful items into run records.
     */
    suspend fun listRecordSummaries(): Result<List<BacktestRunRecord>> {
        val http = HttpClientUtil.instance
        val client = AuthHttpClient.authedClient
        val url = "/backtest/record/summary/list"
        val sent: Result<Result<BacktestRecordListResponse>> = try {
            Result.success(
                withTimeout(TIMEOUT_MILLIS.milliseconds) {
                    Result.success(
                        client.request(url) {
                            method = HttpMethod.Post
                        }.body<BacktestRecordListResponse>()
                    )
                }
            )
        } catch (e: TimeoutCancellationException) {
            Result.failure(Exception("请求超时!"))
        } catch (e: HttpRequestTimeoutException) {
            Result.failure(Exception("请求超时!"))
        } catch (e: CancellationException) {
            // Rethrow so the caller's cancellation still propagates instead of reaching the
            // Throwable catch and becoming a failed result.
            throw e
        } catch (e: IOException) {
            http.logger.e(e) { "连接失败: ${e.message}" }
            Result.failure(Exception("连接失败，请检查网络环境是否正常!"))
        } catch (e: Throwable) {
            http.logger.e(e) { "请求失败: ${e.message}" }
            Result.failure(http.toException(e, "系统忙，请稍后重试！"))
        }

        // Flattens the two layers: an outer failure becomes an inner failure, so one check below
        // covers both.
        val response = sent.getOrElse { Result.failure(HttpClientUtil.instance.toException(it, "请求失败")) }
        if (response.isFailure) {
            return Result.failure(response.exceptionOrNull() ?: RuntimeException("读取回测记录失败"))
        }
        // Null items give an empty list, and an exception thrown while mapping becomes a failed
        // result.
        return runCatching {
            (response.getOrNull()?.items ?: emptyList()).map { it.toRunRecord() }
        }
    }

}
