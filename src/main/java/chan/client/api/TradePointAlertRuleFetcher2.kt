/*
 * Sends one HTTP request that returns a list of trade point alert rules, and turns the outcome
 * into a Result while showing toasts as side effects. runRequest resolves the URL, attaches a JSON
 * body only when one is given, then checks the HTTP status first and the code inside the body
 * second. Auth failures at either level take the same path, which sets the global busy flag when
 * the constructor flag asks for it. A success carries the decoded data, which may be null.
 */
package chan.client.api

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
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

/**
 * Every request setting is fixed at construction, so each runRequest call repeats the same
 * request.
 */
internal class TradePointAlertRuleFetcher2(
    private val client: HttpClient,
    private val url: String,
    private val logoutOnAuthFailure: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long,
) {

    suspend fun runRequest(): Result<List<TradePointAlertRuleResponse>?> {
        val resolvedUrl = HttpClientUtil.resolveUrl(url)
        val response = client.request {
            url(resolvedUrl)
            method = this@TradePointAlertRuleFetcher2.method
            // Applies timeoutMs to this request only, through RequestTimeoutConfigurer.
            timeout(RequestTimeoutConfigurer(timeoutMs))
            // A null body sends neither a JSON content type nor a payload.
            if (this@TradePointAlertRuleFetcher2.body != null) {
                contentType(ContentType.Application.Json)
                setBody(this@TradePointAlertRuleFetcher2.body)
            }
        }
        val status = response.status.value
        return if (status == HttpStatusCode.OK.value || status == HttpStatusCode.NoContent.value) {
            val apiResponse = runCatching {
                response.body<Response<List<TradePointAlertRuleResponse>?>>()
            }.getOrElse { throwable ->
                HttpClientUtil.logger.e { "response = ${response.bodyAsText()} , error = $throwable" }
                // This return leaves runRequest itself, not just the lambda, so a parse failure
                // skips all the code checks below.
                return Result.failure(HttpClientUtil.toException(throwable, "响应解析失败"))
            }
            // An HTTP status of 200 or 204 still has the code inside the body checked, so HTTP 200
            // carrying code 401 is treated as an auth failure.
            when (apiResponse.code) {
                HttpStatusCode.OK.value -> {
                    apiResponse.msg?.let(ToasterViewModel::showSuccess)
                    Result.success(apiResponse.data)
                }

                HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                    if (logoutOnAuthFailure) {
                        GlobalViewModel.setBusy(true)
                    }
                    Result.failure(Exception("需要登录"))
                }

                // A body code of 9999 shows a warning only in the development environment and
                // otherwise fails without a toast.
                9999 -> {
                    if (Environment.DevelopmentEnvironment == Environment.current) {
                        ToasterViewModel.showWarning("系统忙，请稍后再试")
                    }
                    Result.failure(Exception("请稍后再试"))
                }

                else -> {
                    val errorMessage = apiResponse.msg ?: "接口调用失败"
                    ToasterViewModel.showWarning(errorMessage)
                    Result.failure(Exception(errorMessage))
                }
            }
        } else {
            when (status) {
                HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                    if (logoutOnAuthFailure) {
                        GlobalViewModel.setBusy(true)
                    }
                    Result.failure(Exception("需要登录"))
                }

                else -> {
                    val message = "接口调用失败：${response.status}"
                    ToasterViewModel.showWarning(message)
                    Result.failure(Exception(message))
                }
            }
        }
    }
}
