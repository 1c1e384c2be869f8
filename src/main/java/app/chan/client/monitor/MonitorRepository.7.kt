package app.chan.client.monitor

import app.chan.client.GlobalViewModel
import app.chan.client.util.AuthHttpClient
import app.chan.client.util.HttpClientUtil
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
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
    /**
     * Captured once, so a later account switch stops the shared token from being used.
     */
    private val userKey = GlobalViewModel.instance.account
    private val fallbackToken: String? = null

    suspend fun markLogRead(logId: String): Result<Unit> {
        // The shared session token only applies when it belongs to this repository's account
        val token = if (GlobalViewModel.instance.account == userKey) {
            GlobalViewModel.instance.token?.accessToken
        } else {
            fallbackToken
        }
        val httpUtil = HttpClientUtil.instance
        val client = AuthHttpClient.getPlainClient()
        val url = "/monitor/log/read"
        val body = IdRequest(logId)
        val timeoutMillis = 15_000L
        val result: Result<Result<Unit>> = try {
            Result.success(
                withTimeout(timeoutMillis.milliseconds) {
                    val response = client.request(url) {
                        this.method = HttpMethod.Post
                        token?.let { bearerAuth(it) }
                        contentType(ContentType.Application.Json)
                        setBody(body)
                    }
                    if (response.status.isSuccess()) {
                        Result.success(Unit)
                    } else {
                        Result.failure(ResponseException(response, response.bodyAsText()))
                    }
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
            Result.failure(httpUtil.toException(e, "系统忙，请稍后重试！"))
        }
        // Non-2xx responses arrive as a successful outer Result and pass through unchanged. Only
        // caught exceptions get a second toException pass.
        return result.fold(
            onSuccess = { it },
            onFailure = { Result.failure(HttpClientUtil.instance.toException(it, "请求失败")) }
        )
    }

}
