/*
 * Sends one HTTP request built from the constructor's settings and turns the reply into a
 * kotlin.Result. runSuspend prepares the request with a resolved URL, the method, a per-request
 * timeout from RequestTimeoutConfigurer, an optional JSON body and a bearer header, then executes
 * it. The reply is judged first by HTTP status, then, for 200 or 204 with content, by the code
 * inside the decoded Response wrapper. Failures carry an exception, often after a toast or log
 * entry.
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
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope

/**
 * ExecuteRequest 执行一次HTTP请求，并解析接口返回的业务响应。
 * @param httpClient 用于发送请求的核心 Ktor 客户端。
 */
class ExecuteRequest (
    private val httpClient: HttpClient,
    private val url: String,
    private val requiresLoginFlag: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMillis: Long,
    private val token: String?
) {

    suspend fun runSuspend(scope: CoroutineScope): kotlin.Result<Unit?> {
        // 设置请求的URL、HTTP方法等
        val httpResource = httpClient.prepareRequest {
            url(HttpClientUtil.instance.resolveUrl(this@ExecuteRequest.url))
            method = this@ExecuteRequest.method
            // The timeout is set through the HttpTimeout plugin at request level, so it applies
            // only to this call.
            timeout(RequestTimeoutConfigurer(timeoutMillis = timeoutMillis))
            // Content type and body are added only when a body exists, so requests without a body
            // send neither.
            this@ExecuteRequest.body?.let {
                contentType(ContentType.Application.Json)
                setBody(it)
            }
            val accessToken = token ?: ""
            // The Authorization header is appended on every request, whether or not a token was
            // supplied.
            headers.append(HttpHeaders.Authorization, "Bearer $accessToken")
        }.execute()


        // 第一步：检查 HTTP 状态码，确保请求本身是成功的
        val httpUtil = HttpClientUtil.instance
        return when (httpResource.status.value) {
            200, HttpStatusCode.NoContent.value -> {
                // Replies that isEmptyResponse reports as empty succeed with Unit and skip
                // decoding entirely.
                if (httpUtil.isEmptyResponse(response = httpResource)) {
                    kotlin.Result.success(Unit)
                } else {
                    // Decoding is wrapped so that a malformed body becomes a failure value instead
                    // of an exception escaping runSuspend.
                    val responseResult: kotlin.Result<Response<Unit?>> = kotlin.runCatching {
                        httpResource.body<Response<Unit?>>()
                    }
                    val response = responseResult.getOrNull()
                    if (response != null) {
                        // The wrapper's code is checked separately from the HTTP status, so an
                        // HTTP 200 reply carrying code 401 still fails as needing login.
                        when (response.code) {
                            200 -> {
                                // 业务请求成功。
                                // 存在提示信息时显示成功提示。
                                response.msg?.let { ToasterViewModel.showSuccess(message = it) }

                                // The wrapper's data may be null, and that still counts as
                                // success.
                                kotlin.Result.success(response.data)
                            }

                            401, 403 -> {
                                // 认证失效或无权限。
                                if (requiresLoginFlag) {
                                    // Only requests built with requiresLoginFlag set change the
                                    // global busy state; the failure is returned either way.
                                    GlobalViewModel.instance.setBusy(busy = true)
                                }
                                kotlin.Result.failure(Exception("需要登录"))
                            }

                            9999 -> {
                                // 系统繁忙
                                if (Environment.DevelopmentEnvironment == Environment.current) {
                                    // The warning toast appears only in the development
                                    // environment; other environments return the same failure
                                    // without a toast.
                                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                                }
                                kotlin.Result.failure(Exception("请稍后再试"))
                            }

                            else -> {
                                // 业务请求失败，显示警告提示
                                val fMsg = response.msg ?: "接口调用失败"
                                ToasterViewModel.showWarning(message = fMsg)
                                kotlin.Result.failure(Exception(fMsg))
                            }
                        }
                    } else {
                        // Reached when decoding failed, so the captured exception is logged with
                        // the raw body text and then converted by toException.
                        val error = responseResult.exceptionOrNull()!!
                        // 在尝试解析失败后，立即记录最底层的解析异常和原始响应体
                        HttpClientUtil.instance.logger.e {
                            "response = ${httpResource.bodyAsText()} , error = $error"
                        }
                        // 转换为自定义异常
                        val apiException = httpUtil.toException(
                            error,
                            "响应解析失败"
                        )
                        kotlin.Result.failure(apiException)
                    }
                } // HTTP 请求成功，等待解析
            }

            // HTTP-level 401 and 403 get the same handling as the wrapper's 401 and 403 codes.
            HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                // HTTP 认证失败或无权限
                if (requiresLoginFlag) {
                    GlobalViewModel.instance.setBusy(busy = true)
                }
                kotlin.Result.failure(Exception("需要登录"))
            }

            else -> {
                /**
                 * 其他 HTTP 错误（如 4xx, 5xx），显示警告提示。
                 */
                val msg = "接口调用失败：${httpResource.status}"
                // For example, a 500 reply produces "接口调用失败：500 Internal Server Error", which is
                // shown as a toast and used as the exception message.
                ToasterViewModel.showWarning(message = msg)
                kotlin.Result.failure(Exception(msg))
            }
        }
    }

}
