/*
 * Sends one HTTP request and maps the reply to a Result for the website login challenge, showing
 * toasts and flagging the global busy state as side effects. The request is prepared with the
 * method, a per-call timeout and an optional JSON body, then executed once. A 200 or 204 reply is
 * decoded as a Response envelope whose own code decides success or failure. Any other HTTP status
 * is mapped to a failure without reading the body.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import app.chan.client.util.HttpClientUtil
import dzx.chan.client.api.data.Response
import dzx.chan.client.api.data.WxWebsiteLoginChallenge
import dzx.chan.client.userinfo.ToasterViewModel
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope

/**
 * 发送请求并解析统一响应结构，失败时返回带错误信息的 Result
 */
class ApiCallLambda5(
    private val client: HttpClient,
    private val url: String,
    private val withAuth: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long
) {
    suspend fun execute(scope: CoroutineScope): Result<WxWebsiteLoginChallenge?> {
        val util = HttpClientUtil.instance
        val absoluteUrl = util.resolveUrl(url)
        val httpStatement = client.prepareRequest(absoluteUrl) {
            this.method = this@ApiCallLambda5.method
            timeout(TimeoutConfigurer(timeoutMs))
            // The JSON content type is added only when there is a body, so bodiless calls send
            // neither.
            if (this@ApiCallLambda5.body != null) {
                contentType(ContentType.Application.Json)
                setBody<Any>(this@ApiCallLambda5.body)
            }
        }
        val rawResponse = httpStatement.execute()
        val status = rawResponse.status
        if (status == HttpStatusCode.OK || status == HttpStatusCode.NoContent) {
            if (WxWebsiteLoginChallenge::class == Unit::class && util.isEmptyResponse(rawResponse)) {
                @Suppress("UNCHECKED_CAST")
                return Result.success(Unit as WxWebsiteLoginChallenge)
            }
            // runCatching turns a decode error into a failed Result, so parsing problems reach the
            // else branch below instead of throwing out of execute.
            val envelopeResult = runCatching {
                rawResponse.call.body<Response<WxWebsiteLoginChallenge?>>()
            }
            return if (envelopeResult.isSuccess) {
                val envelope = envelopeResult.getOrThrow()
                // The envelope code is checked apart from the HTTP status, so a 200 reply whose
                // envelope carries 401 still takes the login branch.
                when (envelope.code) {
                    200 -> {
                        // The success toast appears only when msg is non-null; null data still
                        // yields success(null).
                        envelope.msg?.let {
                            ToasterViewModel.showSuccess(it)
                        }
                        Result.success(envelope.data)
                    }
                    // The warning toast shows only in the development environment, but the caller
                    // gets the failure in every environment.
                    9999 -> {
                        if (Environment.DevelopmentEnvironment == Environment.current) {
                            ToasterViewModel.showWarning("系统忙，请稍后再试")
                        }
                        Result.failure(Exception("请稍后再试"))
                    }
                    // Mirrors the HTTP 401/403 branch below: busy is set only for authenticated
                    // calls, and no toast is shown.
                    401, 403 -> {
                        if (withAuth) {
                            GlobalViewModel.instance.setBusy(true)
                        }
                        Result.failure(Exception("需要登录"))
                    }
                    else -> {
                        val msg = envelope.msg ?: "接口调用失败"
                        ToasterViewModel.showWarning(msg)
                        Result.failure(Exception(msg))
                    }
                }
            } else {
                // The !! cannot fail here because isSuccess was false.
                val cause = envelopeResult.exceptionOrNull()!!
                // Logs the raw body text together with the cause, then wraps the cause through
                // toException with a fallback message.
                util.logger.e { "response = ${rawResponse.bodyAsText()} , error = $cause" }
                Result.failure(util.toException(cause, "响应解析失败"))
            }
        } else {
            when (status) {
                HttpStatusCode.Unauthorized, HttpStatusCode.Forbidden -> {
                    if (withAuth) {
                        GlobalViewModel.instance.setBusy(true)
                    }
                    return Result.failure(Exception("需要登录"))
                }
                else -> {
                    // Any other status, for example 500 or 201, ends here with the status included
                    // in the message.
                    val errorMsg = "接口调用失败：${status}"
                    ToasterViewModel.showWarning(errorMsg)
                    return Result.failure(Exception(errorMsg))
                }
            }
        }
    }
}
