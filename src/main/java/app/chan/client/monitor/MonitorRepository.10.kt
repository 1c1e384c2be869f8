package app.chan.client.monitor

import app.chan.client.GlobalViewModel
import app.chan.client.util.AuthHttpClient
import app.chan.client.util.HttpClientUtil
import io.ktor.client.plugins.HttpRequestTimeoutException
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
    private val cache: UserCache = UserCache
    /**
     * Captured once, so a later account switch makes this repository fall back to the token saved
     * for this account.
     */
    private val userKey: String = GlobalViewModel.instance.account
    private val fallbackToken: String? = with(cache) { get<String>(buildUserKey(userKey, "fallbackToken")) }

    /**
     * 删除与筛选条件匹配的日志。
     */
    suspend fun deleteMatchingLogs(query: String, filter: MonitorLogFilter): Result<Unit> {
        val body = LogsRequest(
            query = query,
            lines = null,
            pkg = null,
            filter = filter,
        )
        // 当前账号仍是创建时的账号则用其登录令牌，否则用备用令牌
        val token =
            if (GlobalViewModel.instance.account == userKey) GlobalViewModel.instance.token?.accessToken
            else fallbackToken
        val util = HttpClientUtil.instance
        val client = AuthHttpClient.getPlainClient()
        val result: Result<Unit> = try {
            // The 15 s limit covers both the request and reading the error body.
            withTimeout(15000L.milliseconds) {
                val response = client.request("/monitor/logs/deleteMatching") {
                    method = HttpMethod.Post
                    // With no token, the request goes out without an Authorization header.
                    if (token != null) bearerAuth(token)
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
                if (response.status.isSuccess()) Result.success(Unit)
                else Result.failure(Exception(response.bodyAsText()))
            }
        } catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException is a CancellationException, so it must be caught before
            // the rethrow below, or a timeout would escape as cancellation.
            Result.failure(Exception("请求超时!"))
        } catch (e: HttpRequestTimeoutException) {
            Result.failure(Exception("请求超时!"))
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates.
            throw e
        } catch (e: IOException) {
            util.logger.e(e) { "连接失败: ${e.message}" }
            Result.failure(Exception("连接失败，请检查网络环境是否正常!"))
        } catch (e: Throwable) {
            util.logger.e(e) { "请求失败: ${e.message}" }
            Result.failure(util.toException(e, "系统忙，请稍后重试！"))
        }
        // Every failure, including those built above, is passed through toException once more.
        val error = result.exceptionOrNull() ?: return result
        return Result.failure(HttpClientUtil.instance.toException(error, "请求失败"))
    }
}
