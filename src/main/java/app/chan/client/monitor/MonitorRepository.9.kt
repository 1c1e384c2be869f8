package app.chan.client.monitor

import app.chan.client.GlobalViewModel
import app.chan.client.util.AuthHttpClient
import app.chan.client.util.HttpClientUtil
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

class MonitorRepository(
    private val fallbackToken: String? = null,
) {
    /**
     * Captured once at construction, so a later account switch makes resolveAccessToken fall back
     * to fallbackToken instead of the new account's token.
     */
    private val userKey: String = GlobalViewModel.instance.account

    suspend fun deleteLog(monitorId: String, logId: String): Result<Unit> =
        sendResult(
            path = "/monitor/log/delete",
            body = LogIdRequest(monitorId, logId),
        ).unwrapResult()

    private suspend inline fun sendResult(
        path: String,
        body: Any? = null,
        timeoutMillis: Long = 15_000L,
        accessToken: String? = resolveAccessToken(),
    ): Result<Result<Unit>> {
        val client = AuthHttpClient.plainClient
        val method = HttpMethod.Post
        return try {
            // withTimeout also bounds time spent outside the HTTP engine, such as waiting for a
            // connection; both limits use the same timeoutMillis.
            Result.success(
                withTimeout(timeoutMillis.milliseconds) {
                    val response = client.request(path) {
                        this.method = method
                        // With no token, the request is sent without an Authorization header.
                        accessToken?.let { bearerAuth(it) }
                        setBody(body)
                        timeout { requestTimeoutMillis = timeoutMillis }
                    }
                    if (response.status.isSuccess()) {
                        Result.success(Unit)
                    } else {
                        Result.failure(Exception(response.status.toString()))
                    }
                }
            )
        } catch (e: TimeoutCancellationException) {
            // This catch must precede the CancellationException one: TimeoutCancellationException
            // extends it and would otherwise be rethrown.
            Result.failure(Exception("请求超时!"))
        } catch (e: HttpRequestTimeoutException) {
            Result.failure(Exception("请求超时!"))
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate
            throw e
        } catch (e: IOException) {
            HttpClientUtil.instance.logger.e(e) { "连接失败: ${e.message}" }
            Result.failure(Exception("连接失败，请检查网络环境是否正常!"))
        } catch (e: Throwable) {
            HttpClientUtil.instance.logger.e(e) { "请求失败: ${e.message}" }
            Result.failure(HttpClientUtil.instance.toException(e, "系统忙，请稍后重试！"))
        }
    }

    // The signed-in account's token, or the token given to this repository for another account
    private fun resolveAccessToken(): String? {
        return if (userKey == GlobalViewModel.instance.account) {
            GlobalViewModel.instance.token?.accessToken
        } else {
            fallbackToken
        }
    }

    private fun Result<Result<Unit>>.unwrapResult(): Result<Unit> {
        // An outer success returns the inner Result unchanged, so a non-2xx failure keeps its
        // status text.
        val error = exceptionOrNull() ?: return getOrThrow()
        return Result.failure(HttpClientUtil.instance.toException(error, "请求失败"))
    }

}
