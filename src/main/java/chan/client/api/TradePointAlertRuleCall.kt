/*
 * Sends one request to an alert-rule endpoint and turns the outcome into a Result, raising toasts
 * as side effects. The URL is resolved through HttpClientUtil, and a JSON body and a per-request
 * timeout are attached. The HTTP status is checked first; only 200 or 204 go on to parse a
 * Response envelope, whose own code then decides success or failure. Auth failures at either level
 * can set the global busy flag, and parse errors are logged with the raw body before being
 * wrapped.
 */
package chan.client.api

import co.touchlab.kermit.Logger
import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.Response
import dzx.chan.client.api.data.TradePointAlertRuleResponse
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.content.OutgoingContent

/**
 * 标点预警规则接口调用封装
 * - 统一使用 application/json 发送请求体
 * - 返回 Result<TradePointAlertRuleResponse?>
 * - 单次请求超时控制（依赖 HttpTimeout/requestTimeoutMillis）
 */
internal object TradePointAlertRuleCall {
    /**
     * 执行标点预警规则接口请求
     *
     * @param client HttpClient 实例
     * @param url 接口路径
     * @param clearTokenOnAuthFailure 鉴权失败（401/403）时是否更新全局状态
     * @param method HTTP 方法
     * @param body 请求体
     * @param timeoutMillis 单次请求超时（毫秒）
     * @return Result<TradePointAlertRuleResponse?>
     */
    suspend fun runSuspend(
        client: HttpClient,
        url: String,
        clearTokenOnAuthFailure: Boolean,
        method: HttpMethod,
        body: Any?,
        timeoutMillis: Long
    ): Result<TradePointAlertRuleResponse?> {
        // The request goes to the value returned by resolveUrl, not to the raw url argument.
        val resolvedUrl = HttpClientUtil.instance.resolveUrl(url)
        val resp: HttpResponse = client.request {
            this.url(resolvedUrl)
            this.method = method
            // This timeout covers only this call; for example, timeoutMillis = 5000 makes the
            // request fail once five seconds have passed.
            timeout {
                requestTimeoutMillis = timeoutMillis
            }
            // A null body sends no payload and no Content-Type header, while any non-null body is
            // labelled JSON and handed to setBody.
            if (body != null) {
                contentType(ContentType.Application.Json)
                if (body is OutgoingContent) {
                    setBody(body)
                } else {
                    setBody(body)
                }
            }
        }

        // The body is read only for 200 and 204; 401, 403 and all other statuses fail without
        // parsing it.
        return when (resp.status.value) {
            HttpStatusCode.OK.value, HttpStatusCode.NoContent.value -> {
                if (TradePointAlertRuleResponse::class == Unit::class &&
                    HttpClientUtil.instance.isEmptyResponse(resp)
                ) {
                    @Suppress("UNCHECKED_CAST")
                    return Result.success(Unit as TradePointAlertRuleResponse?)
                }
                // runCatching turns a malformed body into the onFailure branch, which logs the raw
                // text and wraps the error with the message 响应解析失败.
                val parsed = runCatching { resp.body<Response<TradePointAlertRuleResponse?>>() }
                parsed.fold(
                    onSuccess = { response ->
                        when (response.code) {
                            // Only envelope code 200 succeeds, and its data may still be null.
                            HttpStatusCode.OK.value -> {
                                // The success toast appears only when msg is non-null.
                                response.msg?.let { ToasterViewModel.showSuccess(response.msg) }
                                Result.success(response.data)
                            }

                            // Envelope-level 401 and 403 give the same 需要登录 failure as the
                            // HTTP-level branch below.
                            HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                                // setBusy(true) runs only when the caller passes true, but the
                                // failure is returned either way.
                                if (clearTokenOnAuthFailure) {
                                    GlobalViewModel.instance.setBusy(true)
                                }
                                Result.failure(Exception("需要登录"))
                            }

                            9999 -> {
                                // Code 9999 always fails, and the warning toast appears only in
                                // the development environment.
                                if (Environment.Kind.DevelopmentEnvironment == Environment.Kind.current) {
                                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                                }
                                Result.failure(Exception("请稍后再试"))
                            }

                            else -> {
                                // For example, code 500 with msg "x" shows "x" and fails with it,
                                // while a null msg falls back to 接口调用失败.
                                val message = response.msg ?: "接口调用失败"
                                ToasterViewModel.showWarning(message)
                                Result.failure(Exception(message))
                            }
                        }
                    },
                    onFailure = { error ->
                        val logger: Logger = HttpClientUtil.instance.getLogger()
                        logger.e { "response = ${resp.bodyAsText()} , error = $error" }
                        val message = "响应解析失败"
                        Result.failure(HttpClientUtil.instance.toException(error, message))
                    }
                )
            }

            HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                if (clearTokenOnAuthFailure) {
                    GlobalViewModel.instance.setBusy(true)
                }
                Result.failure(Exception("需要登录"))
            }

            else -> {
                // Any other status, such as 500, puts the status text into the message, shows it
                // as a warning and returns it as the failure.
                val message = "接口调用失败：${resp.status}"
                ToasterViewModel.showWarning(message)
                Result.failure(Exception(message))
            }
        }
    }
}
