package chan.client.api

import dzx.chan.client.api.data.TimeShareSnapshotRequest
import dzx.chan.client.api.data.TimeShareSnapshotResponse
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

class TimeShareSnapshotFetcher(
    private val request: TimeShareSnapshotRequest
) {

    suspend fun fetchSnapshot(): Result<TimeShareSnapshotResponse> {
        val endpoint = "/v2/market/timeshare/snapshot"
        val timeoutMillis = 20_000L
        val client = AuthHttpClient.authedClient

        val outcome: Result<Result<TimeShareSnapshotResponse>> = try {
            Result.success(
                withTimeout(timeoutMillis.milliseconds) {
                    Result.success(
                        client.request(endpoint) {
                            method = HttpMethod.Post
                            contentType(ContentType.Application.Json)
                            setBody(request)
                            // Ktor's own request timeout uses the same 20 s limit; whichever fires
                            // first, both end in the same timeout message.
                            timeout { requestTimeoutMillis = timeoutMillis }
                        }.body<TimeShareSnapshotResponse>()
                    )
                }
            )
        } catch (e: TimeoutCancellationException) {
            Result.failure(Exception("请求超时!"))
        } catch (e: HttpRequestTimeoutException) {
            Result.failure(Exception("请求超时!"))
        } catch (e: CancellationException) {
            // TimeoutCancellationException is a CancellationException, so it must be caught above
            // this; other cancellations are rethrown so the caller's coroutine still cancels.
            throw e
        } catch (e: IOException) {
            HttpClientUtil.logger.e(e) { "连接失败: ${e.message}" }
            Result.failure(Exception("连接失败，请检查网络环境是否正常!"))
        } catch (e: Throwable) {
            // Anything else is logged and returned as a failure rather than rethrown.
            HttpClientUtil.logger.e(e) { "请求失败: ${e.message}" }
            Result.failure(HttpClientUtil.wrapException(e, "系统忙，请稍后重试！"))
        }

        // A failed inner result is passed through as is; only failures of the call itself get wrapped here
        return outcome.getOrElse { Result.failure(HttpClientUtil.wrapException(it, "请求失败")) }
    }
}
