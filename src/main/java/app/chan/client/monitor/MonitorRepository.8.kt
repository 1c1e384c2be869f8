package app.chan.client.monitor

import app.chan.client.GlobalViewModel
import app.chan.client.util.AuthHttpClient
import app.chan.client.util.HttpClientUtil
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

class MonitorRepository {

    // Account that was signed in when this repository was created
    private val userId: String = GlobalViewModel.instance.account
    private val fallbackToken: String?

    /**阅读所有日志*/
    suspend fun markAllLogsRead(id: String): Result<Unit> {
        val path = "/monitor/log/readAll"
        val request = IdRequest(id)
        // 获取正确的token
        val token = if (GlobalViewModel.instance.account == userId) {
            // The session token is used only while the account from creation is still signed in;
            // otherwise fallbackToken applies.
            GlobalViewModel.instance.token?.accessToken
        } else {
            fallbackToken
        }
        val httpUtil = HttpClientUtil.Companion.instance
        val timeoutMillis = 15000L
        val client = AuthHttpClient.plainClient
        val method = HttpMethod.Post
        val result: Result<Unit> = try {
            // The coroutine timeout also covers reading the error body; both timeouts report the
            // same message.
            withTimeout(timeoutMillis.milliseconds) {
                val response = client.request(path) {
                    this.method = method
                    // With a null token the request goes out without an Authorization header.
                    token?.let { bearerAuth(it) }
                    contentType(ContentType.Application.Json)
                    setBody(request)
                    timeout { requestTimeoutMillis = timeoutMillis }
                }
                if (response.status.isSuccess()) Result.success(Unit)
                else Result.failure(Exception(response.bodyAsText()))
            }
        } catch (e: TimeoutCancellationException) {
            Result.failure(Exception("请求超时!"))
        } catch (e: HttpRequestTimeoutException) {
            Result.failure(Exception("请求超时!"))
        } catch (e: CancellationException) {
            // Must follow the timeout catches: TimeoutCancellationException is a
            // CancellationException, so only other cancellations are rethrown.
            throw e
        } catch (e: IOException) {
            httpUtil.logger.e(e) { "连接失败: ${e.message}" }
            Result.failure(Exception("连接失败，请检查网络环境是否正常!"))
        } catch (e: Throwable) {
            httpUtil.logger.e(e) { "请求失败: ${e.message}" }
            Result.failure(httpUtil.toException(e, "系统忙，请稍后重试！"))
        }
        // Every failure, including ones already built above, passes through toException again with
        // "请求失败".
        val ex = result.exceptionOrNull()
        return if (ex != null) Result.failure(httpUtil.toException(ex, "请求失败"))
        else result
    }

}
