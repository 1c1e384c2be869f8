/*
 * Performs one authenticated HTTP call for a monitor plan and turns the outcome into a Result
 * instead of throwing for server-side errors. The constructor fixes the request, and runSuspend
 * resolves the path, executes the request, then branches first on the HTTP status and, for 200 or
 * 204, on the code inside the Response envelope. Messages reach the user through ToasterViewModel,
 * and unauthorized outcomes call GlobalViewModel's setBusy when logoutOnUnauthorized is set.
 * Exceptions thrown while executing the request are not caught here and reach the caller.
 */
package app.chan.client.monitor

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.headers
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope

class MonitorRepositoryFetchPlan(
    private val client: HttpClient,
    private val path: String,
    private val logoutOnUnauthorized: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long,
    private val token: String?
) {
    /**
     * 发送请求并按统一 Response 结构解析计划数据；401/403 时按需处理登录状态。
     */
    suspend fun runSuspend(scope: CoroutineScope): Result<MonitorRepository.StoredPlan?> {
        val util = HttpClientUtil.instance
        val url = util.resolveUrl(path) // 统一处理URL
        val statement = client.prepareRequest {
            this.url(url)
            this.method = this@MonitorRepositoryFetchPlan.method
            timeout { requestTimeoutMillis = timeoutMs }
            // The content type is set to JSON only when a body exists, so calls without a body
            // carry no Content-Type header.
            this@MonitorRepositoryFetchPlan.body?.let { data ->
                contentType(ContentType.Application.Json)
                setBody(data)
            }
            // The Authorization header is added on every request, whether or not token is null.
            headers { append(HttpHeaders.Authorization, "Bearer ${token.orEmpty()}") }
        }
        val response: HttpResponse = statement.execute()
        when (response.status.value) {
            200, HttpStatusCode.NoContent.value -> {
                // 空响应快速路径
                return if (MonitorRepository.StoredPlan::class == Unit::class && util.isEmptyResponse(response)) {
                    Result.success(Unit as MonitorRepository.StoredPlan)
                } else {
                    // 正常业务解析：统一 Response
                    runCatching {
                        // Decoding errors are caught by runCatching, logged with the raw body
                        // text, and converted by util.toException with a default message.
                        response.body<Response<MonitorRepository.StoredPlan?>>()
                    }.fold(
                        onSuccess = { env ->
                            when (env.code) {
                                // The envelope code is checked separately from the HTTP status, so
                                // HTTP 200 carrying code 401 fails with the same "需要登录" message as
                                // an HTTP 401.
                                200 -> {
                                    env.msg?.let { msg -> ToasterViewModel.showSuccess(msg) }
                                    // Null data still counts as success.
                                    Result.success(env.data)
                                }

                                401, 403 -> {
                                    if (logoutOnUnauthorized) {
                                        GlobalViewModel.instance.setBusy(true)
                                    }
                                    Result.failure(Exception("需要登录"))
                                }

                                9999 -> {
                                    // Code 9999 always fails, but the warning toast appears only
                                    // in the development environment.
                                    if (Environment.Type.DEVELOPMENT == Environment.Type.current) {
                                        ToasterViewModel.showWarning("系统忙，请稍后再试")
                                    }
                                    Result.failure(Exception("请稍后再试"))
                                }

                                else -> {
                                    // 其他业务错误使用统一 msg
                                    val msg = env.msg ?: "接口调用失败"
                                    // When msg is null, the fallback text is both shown and used
                                    // as the exception message.
                                    ToasterViewModel.showWarning(msg)
                                    Result.failure(Exception(msg))
                                }
                            }
                        },
                        onFailure = { err ->
                            util.logger.e {
                                "response = ${response.bodyAsText()} , error = $err"
                            }
                            Result.failure(
                                util.toException(err, "响应解析失败")
                            )
                        }
                    )
                }
            }

            401, 403 -> {
                if (logoutOnUnauthorized) {
                    GlobalViewModel.instance.setBusy(true)
                }
                val msg = "需要登录"
                return Result.failure(Exception(msg))
            }

            else -> {
                // Any other status, such as 500, gives a warning toast and a failure whose message
                // includes the status.
                val msg = "接口调用失败：${response.status}"
                ToasterViewModel.showWarning(msg)
                return Result.failure(Exception(msg))
            }
        }
    }
}
