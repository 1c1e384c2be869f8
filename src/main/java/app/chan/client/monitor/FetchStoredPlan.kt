/*
 * Sends one HTTP request through a Ktor client and turns the outcome into a Result holding a
 * MonitorRepository.StoredPlan or null. runSuspend first branches on the HTTP status. For 200 or
 * 204 it then parses a Response envelope and branches again on the envelope's own code. Auth
 * failures at either layer share the same handling, and toasts are shown through ToasterViewModel
 * as side effects.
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
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope

/**
 * Each instance fixes every setting of a single call; body, when non-null, is sent as JSON.
 */
internal class FetchStoredPlan(
    private val client: HttpClient,
    private val path: String,
    private val clearAuth: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMillis: Long,
    private val token: String?
) {
    suspend fun runSuspend(scope: CoroutineScope): Result<MonitorRepository.StoredPlan?> {
        val url = HttpClientUtil.instance.resolveUrl(path)
        val response = client.request {
            url(url)
            this.method = this@FetchStoredPlan.method
            timeout {
                // Only the request timeout is set for this call.
                requestTimeoutMillis = timeoutMillis
            }
            // The JSON content type is added only together with a body.
            if (this@FetchStoredPlan.body != null) {
                contentType(ContentType.Application.Json)
                setBody(this@FetchStoredPlan.body)
            }
            // A null token still sends the header, with nothing after "Bearer ".
            headers.append("Authorization", "Bearer ${token.orEmpty()}")
        }
        // The HTTP status is checked first; the envelope code is checked only for 200 and 204.
        return when (response.status.value) {
            HttpStatusCode.OK.value, HttpStatusCode.NoContent.value -> {
                // 兼容顶层空响应
                if (MonitorRepository.StoredPlan::class == Unit::class && HttpClientUtil.instance.isEmptyResponse(response)) {
                    // This is reached only when StoredPlan is Unit and HttpClientUtil judges the
                    // body empty, so Unit is returned without parsing.
                    @Suppress("UNCHECKED_CAST")
                    return Result.success(Unit as MonitorRepository.StoredPlan)
                }
                runCatching {
                    // Parse errors are caught here and logged with the raw body in onFailure.
                    response.body<Response<MonitorRepository.StoredPlan?>>()
                }
                    .fold(
                        onSuccess = { res ->
                            when (res.code) {
                                // Envelope code 200 succeeds even when data is null, and a
                                // non-null msg is shown as a success toast.
                                200 -> {
                                    res.msg?.let { ToasterViewModel.showSuccess(it) }
                                    Result.success(res.data)
                                }

                                401, 403 -> {
                                    // With clearAuth set, the global busy flag is raised before
                                    // the failure is returned.
                                    if (clearAuth) {
                                        GlobalViewModel.instance.setBusy(true)
                                    }
                                    Result.failure(Exception("需要登录"))
                                }

                                9999 -> {
                                    // The warning toast appears only in the development
                                    // environment, but the failure is returned everywhere.
                                    if (Environment.DevelopmentEnvironment == Environment.current) {
                                        ToasterViewModel.showWarning("系统忙，请稍后再试")
                                    }
                                    Result.failure(Exception("请稍后再试"))
                                }

                                else -> {
                                    // The server's msg is used when present, so the toast and the
                                    // exception carry the same text.
                                    val msg = res.msg ?: "接口调用失败"
                                    ToasterViewModel.showWarning(msg)
                                    Result.failure(Exception(msg))
                                }
                            }
                        },
                        onFailure = { throwable ->
                            HttpClientUtil.instance.logger.e {
                                "response = ${response.bodyAsText()} , error = $throwable"
                            }
                            Result.failure(
                                HttpClientUtil.instance.toException(throwable, "响应解析失败")
                            )
                        }
                    )
            }

            // HTTP 401 and 403 are handled the same way as envelope codes 401 and 403.
            HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                if (clearAuth) {
                    GlobalViewModel.instance.setBusy(true)
                }
                Result.failure(Exception("需要登录"))
            }

            else -> {
                // Any other status, such as 500, is put into a message that is both shown and
                // returned.
                val msg = "接口调用失败：${response.status}"
                ToasterViewModel.showWarning(msg)
                Result.failure(Exception(msg))
            }
        }
    }
}
