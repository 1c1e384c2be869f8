package app.chan.client.monitor

import app.chan.client.GlobalViewModel
import app.chan.client.util.AuthHttpClient
import app.chan.client.util.HttpClientUtil
import io.ktor.client.plugins.HttpRequestTimeoutException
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

class MonitorRepository {
    /**
     * Captured once per instance, so a later account switch makes the check below choose
     * fallbackToken.
     */
    private val userKey: String = GlobalViewModel.instance.account

    private val fallbackToken: String? = null

    /**
     * 删除监控
     */
    suspend fun deleteMonitor(
        monitorId: String,
        backupAppId: String?
    ): Result<Unit> {
        val httpUtil = HttpClientUtil.instance
        val requestBody = IdRequest(monitorId)
        //根据userKey判断使用accessToken
        val accessToken = if (backupAppId != null) {
            backupAppId
        } else if (GlobalViewModel.instance.account == userKey) {
            GlobalViewModel.instance.token?.accessToken
        } else {
            fallbackToken
        }
        val client = AuthHttpClient.plainClient
        // Bounds the whole request, including reading the status.
        val timeout = 15000.milliseconds
        val result: Result<Result<Unit>> = try {
            //开启超时控制
            Result.success(withTimeout(timeout) {
                val response = client.request("/monitor/delete") {
                    method = HttpMethod.Post
                    setBody(requestBody)
                    // With no token, the request is sent without an Authorization header.
                    accessToken?.let { bearerAuth(it) }
                }
                if (response.status.isSuccess()) {
                    Result.success(Unit)
                } else {
                    Result.failure(Exception(response.status.description))
                }
            })
        } catch (e: TimeoutCancellationException) {
            Result.failure(Exception("请求超时!"))
        } catch (e: HttpRequestTimeoutException) {
            Result.failure(Exception("请求超时!"))
        } catch (e: CancellationException) {
            // Must stay after the timeout catch, because TimeoutCancellationException is a
            // CancellationException. Rethrowing here keeps the caller's cancellation working.
            throw e
        } catch (e: IOException) {
            httpUtil.logger.e(e) { "连接失败: ${e.message}" }
            Result.failure(Exception("连接失败，请检查网络环境是否正常!"))
        } catch (e: Throwable) {
            httpUtil.logger.e(e) { "请求失败: ${e.message}" }
            Result.failure(httpUtil.toException(e, "系统忙，请稍后重试！"))
        }
        // Flattens the nested result. On success it returns the HTTP outcome, and a caught failure
        // goes through toException with a default message.
        return result.getOrElse { e -> Result.failure(httpUtil.toException(e, "请求失败")) }
    }
}
