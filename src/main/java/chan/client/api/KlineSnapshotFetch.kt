package chan.client.api

import dzx.chan.client.api.data.KlineSnapshotRequest
import dzx.chan.client.api.data.KlineSnapshotResponse
import app.chan.client.util.AuthHttpClient
import app.chan.client.util.HttpClientUtil
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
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

/**
 * Posts the request as JSON and returns every outcome as a Result; only cancellation escapes as an
 * exception.
 */
class KlineSnapshotFetch(private val request: KlineSnapshotRequest) {

    suspend fun fetch(): Result<KlineSnapshotResponse> {
        val service = HttpClientUtil
        val path = "/v2/market/kline/snapshot"
        val timeoutMillis = 20_000L
        val client = AuthHttpClient.authedClient
        val httpMethod = HttpMethod.Post
        val jsonBody = true
        val result: Result<KlineSnapshotResponse> = try {
            // The coroutine deadline and the HTTP request timeout share the same 20 000 ms, so
            // whichever fires first yields the same timeout message.
            withTimeout(timeoutMillis.milliseconds) {
                val response = client.request(path) {
                    method = httpMethod
                    if (jsonBody) contentType(ContentType.Application.Json)
                    setBody(request)
                    timeout { requestTimeoutMillis = timeoutMillis }
                }
                Result.success(response.body<KlineSnapshotResponse>())
            }
        } catch (e: TimeoutCancellationException) {
            Result.failure(Exception("请求超时!"))
        } catch (e: HttpRequestTimeoutException) {
            Result.failure(Exception("请求超时!"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            service.logger.e(e) { "连接失败: ${e.message}" }
            Result.failure(Exception("连接失败，请检查网络环境是否正常!"))
        } catch (e: Throwable) {
            service.logger.e(e) { "请求失败: ${e.message}" }
            Result.failure(service.toException(e, "系统忙，请稍后重试！"))
        }
        // Any failure is wrapped once more with the generic request-failed message
        return result.fold(
            onSuccess = { response ->
                Result.success(response)
            },
            onFailure = { error ->
                Result.failure(HttpClientUtil.toException(error, "请求失败"))
            }
        )
    }
}
