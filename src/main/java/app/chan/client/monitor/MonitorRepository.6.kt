package app.chan.client.monitor

import app.chan.client.GlobalViewModel
import app.chan.client.util.AuthHttpClient
import app.chan.client.util.HttpClientUtil
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

class MonitorRepository(private val fallbackToken: String?) {
    private val userKey: String = GlobalViewModel.instance.account

    suspend fun fetchLogs(
        logType: String,
        startAt: String?,
        endAt: String?,
        filter: MonitorLogFilter
    ): Result<MonitorLogPage> {
        val requestBody = LogsRequest(logType, startAt, endAt, filter)
        val url = "/monitor/logs"
        // userKey is read once, at construction. If the account has changed since then, the live
        // token belongs to another user, so fallbackToken is used instead.
        val token = if (GlobalViewModel.instance.account == userKey) {
            GlobalViewModel.instance.token?.accessToken
        } else {
            fallbackToken
        }
        val httpUtil = HttpClientUtil.instance
        val httpClient = AuthHttpClient.plainClient
        val httpMethod = HttpMethod.Post
        val timeoutMillis = 15000L
        // The outer result carries transport failures, the inner one the outcome of the response.
        val outcome: Result<Result<MonitorLogPage?>> = try {
            Result.success(
                withTimeout(timeoutMillis.milliseconds) {
                    val response = httpClient.request(url) {
                        method = httpMethod
                        setBody(requestBody)
                        // With no token, the request goes out without an Authorization header.
                        token?.let { bearerAuth(it) }
                    }
                    Result.success(response.body<MonitorLogPage?>())
                }
            )
        } catch (e: TimeoutCancellationException) {
            Result.failure(Exception("请求超时!"))
        } catch (e: HttpRequestTimeoutException) {
            Result.failure(Exception("请求超时!"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            httpUtil.logger.e(e) { "连接失败: ${e.message}" }
            Result.failure(Exception("连接失败，请检查网络环境是否正常!"))
        } catch (e: Throwable) {
            httpUtil.logger.e(e) { "请求失败: ${e.message}" }
            Result.failure(httpUtil.mapError(e, "系统忙，请稍后重试！"))
        }
        // A null body still becomes a failure, with the message "日志读取失败".
        return outcome
            .getOrElse { Result.failure(HttpClientUtil.instance.mapError(it, "请求失败")) }
            .mapCatching { page ->
                requireNotNull(page) { "日志读取失败" }
            }
    }
}
