package app.chan.client.monitor

import app.chan.client.GlobalViewModel
import app.chan.client.util.AuthHttpClient
import app.chan.client.util.HttpClientUtil
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.http.HttpMethod
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

class MonitorRepository(
    private val fallbackToken: String?,
) {
    /**
     * Read once at construction and compared with the current account on each sync.
     */
    private val userKey: String = GlobalViewModel.instance.getAccount()

    /**
     * Posts the log list with the current user's token and maps each failure to a Result.
     */
    suspend fun syncLogs(
        sessionId: String,
        logs: List<MonitorLog>,
    ): Result<List<MonitorLogReceipt>> {
        val path = "/monitor/logs/sync"
        // The same bound applies to both the coroutine and the request, and either timeout gives
        // the same message.
        val timeout = 15_000L
        val body = SyncRequest(sessionId = sessionId, logs = logs)
        // The live token is only used while the account this repository was created for is still signed in
        val token = if (GlobalViewModel.instance.getAccount() == userKey) GlobalViewModel.instance.getToken()?.accessToken else fallbackToken
        val client = AuthHttpClient.getPlainClient()
        return try {
            Result.success(
                withTimeout(timeout.milliseconds) {
                    MonitorFetchCoroutine(
                        httpClient = client,
                        url = path,
                        nonTimeout = false,
                        method = HttpMethod.Post,
                        body = body,
                        timeoutMillis = timeout,
                        customToken = token,
                    ).runSuspend()
                }
            )
        } catch (e: TimeoutCancellationException) {
            Result.failure(Exception("请求超时!"))
        } catch (e: HttpRequestTimeoutException) {
            Result.failure(Exception("请求超时!"))
        } catch (e: CancellationException) {
            // Rethrown so the caller's cancellation still propagates instead of becoming a Result.
            throw e
        } catch (e: IOException) {
            HttpClientUtil.instance.getLogger().e(e){"连接失败: ${e.message}"}
            Result.failure(Exception("连接失败，请检查网络环境是否正常!"))
        } catch (e: Throwable) {
            HttpClientUtil.instance.getLogger().e(e){"请求失败: ${e.message}"}
            Result.failure(HttpClientUtil.instance.toException(e, "系统忙，请稍后重试！"))
        }.getOrElse {
            Result.failure(HttpClientUtil.instance.toException(it, "请求失败"))
        }.map { it ?: emptyList() }
    }

}
