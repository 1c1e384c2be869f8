package chan.client.api

import androidx.compose.runtime.Immutable
import app.chan.client.util.AuthHttpClient
import app.chan.client.util.HttpClientUtil
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.http.HttpMethod
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

@Immutable
class BacktestRepository {

    suspend fun deleteRecord(
        recordId: String,
        authToken: String?,
    ): Result<Unit> {
        // The same 15 000 ms bound goes to both withTimeout and the request.
        val timeoutMillis = 15_000L
        val timeout = timeoutMillis.milliseconds

        // With a token the authenticated client is used, otherwise the plain one
        val httpClient = if (authToken != null) AuthHttpClient.authedClient else AuthHttpClient.plainClient
        // The outer Result holds exceptions caught here, while the inner one is the request's own
        // outcome.
        val outcome: Result<Result<Unit>> = try {
            Result.success(
                withTimeout(timeout) {
                    // The token path runs without retry, while the plain path turns retry on.
                    if (authToken != null) {
                        RequestExecutor<BacktestRecordDeleteRequest, ApiResponse<Unit>>(
                            client = httpClient,
                            endpoint = "/backtest/record/delete",
                            isRetry = false,
                            method = HttpMethod.Post,
                            body = BacktestRecordDeleteRequest(recordId = recordId),
                            timeoutMillis = timeoutMillis,
                            authToken = authToken,
                        ).runRequest()
                    } else {
                        ApiRequest<BacktestRecordDeleteRequest, ApiResponse<Unit>>(
                            client = httpClient,
                            endpoint = "/backtest/record/delete",
                            isRetry = true,
                            method = HttpMethod.Post,
                            body = BacktestRecordDeleteRequest(recordId = recordId),
                            timeoutMillis = timeoutMillis,
                        ).runRequest()
                    }
                }
            )
        } catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException is a CancellationException, so it must be caught before
            // the rethrow below, or a timeout would escape as a cancellation.
            Result.failure(Exception("请求超时!"))
        } catch (e: HttpRequestTimeoutException) {
            Result.failure(Exception("请求超时!"))
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation keeps propagating instead of turning into a
            // failed Result.
            throw e
        } catch (e: IOException) {
            HttpClientUtil.logger().e(e) { "连接失败: ${e.message}" }
            Result.failure(Exception("连接失败，请检查网络环境是否正常!"))
        } catch (e: Throwable) {
            HttpClientUtil.logger().e(e) { "请求失败: ${e.message}" }
            Result.failure(HttpClientUtil.wrapException(e, "系统忙，请稍后重试！"))
        }
        // On success the inner result is returned unchanged; a caught failure goes through
        // wrapException once more.
        return outcome.getOrElse { Result.failure(HttpClientUtil.wrapException(it, "请求失败")) }
    }
}
