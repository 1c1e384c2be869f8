/*
 * Sends one HTTP request through the given Ktor client and turns the reply into a Result of
 * MemberPaymentStatusResponse. runSuspend resolves the URL through HttpClientUtil and sets the
 * method, timeout and optional JSON body. It then checks the HTTP status before decoding a
 * Response envelope and branching on its code. Error statuses and codes show warnings through
 * ToasterViewModel and come back as Result.failure.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.MemberPaymentStatusResponse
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
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope

/**
 * clearSession decides whether an auth failure also sets GlobalViewModel busy.
 */
internal class ApiRequest4(
    private val client: HttpClient,
    private val url: String,
    private val clearSession: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long,
) {
    /**
     * Succeeds with the decoded data, which may be null, only when both the HTTP status and the
     * envelope code are success.
     */
    suspend fun runSuspend(scope: CoroutineScope): Result<MemberPaymentStatusResponse?> {
        val util = HttpClientUtil.instance
        val resolvedUrl = util.resolveUrl(url)
        val response = client.prepareRequest {
            url(resolvedUrl)
            this.method = this@ApiRequest4.method
            timeout(TimeoutConfigurer(timeoutMs))
            // The JSON content type is set only when there is a body, so bodiless calls send no
            // Content-Type.
            if (body != null) {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        }.execute()

        // Only 200 and 204 pass. A 500, for example, falls to the else branch, shows a warning
        // with the status and fails without reading the body.
        if (response.status != HttpStatusCode.OK && response.status != HttpStatusCode.NoContent) {
            when (response.status) {
                // 401 and 403 skip the toast and return the login-required failure.
                HttpStatusCode.Unauthorized, HttpStatusCode.Forbidden -> {
                    if (clearSession) GlobalViewModel.instance.setBusy(true)
                    return Result.failure(Exception("需要登录"))
                }
                else -> {
                    val message = "接口调用失败：${response.status}"
                    ToasterViewModel.showWarning(message = message)
                    return Result.failure(Exception(message))
                }
            }
        }

        // Empty responses are only accepted when the expected payload type is Unit
        if (MemberPaymentStatusResponse::class == Unit::class && util.isEmptyResponse(response)) {
            @Suppress("CAST_NEVER_SUCCEEDS")
            return Result.success(Unit as MemberPaymentStatusResponse)
        }

        // A decoding error is caught so the raw body text can be logged and the error converted by
        // util.toException.
        val parsed = runCatching { response.body<Response<MemberPaymentStatusResponse?>>() }
        parsed.getOrElse { error ->
            val logger = util.getLogger()
            logger.e { "response = ${response.bodyAsText()} , error = $error" }
            return Result.failure(util.toException(error, "响应解析失败"))
        }.let { res ->
            return when (res.code) {
                200 -> {
                    if (res.msg != null) ToasterViewModel.showSuccess(message = res.msg)
                    Result.success(res.data)
                }
                401, 403 -> {
                    if (clearSession) GlobalViewModel.instance.setBusy(true)
                    Result.failure(Exception("需要登录"))
                }
                // Code 9999 shows a warning only in the development environment and fails silently
                // elsewhere.
                9999 -> {
                    if (Environment.DevelopmentEnvironment == Environment.currentEnvironment) {
                        ToasterViewModel.showWarning(message = "系统忙，请稍后再试")
                    }
                    Result.failure(Exception("请稍后再试"))
                }
                else -> {
                    // Falls back to generic text when msg is null.
                    val message = res.msg ?: "接口调用失败"
                    ToasterViewModel.showWarning(message = message)
                    Result.failure(Exception(message))
                }
            }
        }
    }
}
