package chan.client.api

import androidx.compose.runtime.Immutable
import quant.chan.client.screen.backtest.BacktestRunRecord
import app.chan.client.util.AuthHttpClient
import app.chan.client.util.HttpClientUtil
import app.chan.client.util.JsonConfig
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.plugins.timeout
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.decodeFromString

@Immutable
class BacktestRepository {

    /**
     * Yields success(null) when the response has no usable recordJson, and failure on timeout,
     * network error, non-2xx status or undecodable JSON.
     */
    suspend fun fetchRecordDetail(recordId: String): Result<BacktestRunRecord?> {
        val client = AuthHttpClient.client()
        val apiPath = "/backtest/record/detail"
        val body = BacktestRecordDetailRequest(recordId)
        val timeoutMillis = 15000L
        val expectSuccess = true
        val method = HttpMethod.Post

        // Network and timeout failures are turned into user-facing failures; cancellation is passed on.
        val fetched: Result<Result<BacktestRecordDetailResponse>> = try {
            // Two 15000 ms limits apply, the coroutine's and the request's own. Whichever fires
            // first gives the same failure.
            Result.success(withTimeout(timeoutMillis.milliseconds) {
                Result.success(
                    client.request(apiPath) {
                        this.method = method
                        // With this set, a non-2xx status throws and reaches the Throwable branch.
                        this.expectSuccess = expectSuccess
                        contentType(ContentType.Application.Json)
                        setBody(body)
                        timeout { requestTimeoutMillis = timeoutMillis }
                    }.body<BacktestRecordDetailResponse>()
                )
            })
        } catch (e: TimeoutCancellationException) {
            Result.failure(Exception("\u8bf7\u6c42\u8d85\u65f6!"))
        } catch (e: HttpRequestTimeoutException) {
            Result.failure(Exception("\u8bf7\u6c42\u8d85\u65f6!"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            HttpClientUtil.logger.e(e) { "\u8fde\u63a5\u5931\u8d25: ${e.message}" }
            Result.failure(Exception("\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u73af\u5883\u662f\u5426\u6b63\u5e38!"))
        } catch (e: Throwable) {
            HttpClientUtil.logger.e(e) { "\u8bf7\u6c42\u5931\u8d25: ${e.message}" }
            Result.failure(HttpClientUtil.mapError(e, "\u7cfb\u7edf\u5fd9\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\uff01"))
        }

        // The inner Result is always success here, so this only unwraps the outer one.
        val detail = fetched.getOrElse { Result.failure(HttpClientUtil.mapError(it, "\u8bf7\u6c42\u5931\u8d25")) }
        if (detail.isFailure) {
            return Result.failure(
                detail.exceptionOrNull() ?: RuntimeException("\u8bfb\u53d6\u56de\u6d4b\u8be6\u60c5\u5931\u8d25")
            )
        }
        // A decode error becomes a failed Result rather than escaping.
        return runCatching {
            detail.getOrNull()?.recordJson?.takeIf { !it.isBlank() }?.let { json ->
                JsonConfig.json.decodeFromString<BacktestRunRecord>(json)
            }
        }
    }

}
