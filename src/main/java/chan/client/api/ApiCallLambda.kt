/*
 * Sends one HTTP request and maps its outcome to a Result carrying a MemberPaymentStatusResponse.
 * The HTTP status is checked first, then the body is decoded as a Response envelope and the
 * envelope's own code decides the outcome. Failures come back as Result.failure rather than being
 * thrown, and most failure paths also show a warning toast. A 401 or 403 at either level sets
 * GlobalViewModel busy only when authRequired is set.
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
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

/**
 * Holds everything for one call: body is sent as JSON only when non-null, and timeoutMs bounds the
 * whole request.
 */
internal class ApiCallLambda(
    private val httpClient: HttpClient,
    private val url: String,
    private val authRequired: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long,
) {
    /**
     * Exceptions from the request itself, such as network errors or timeouts, are not caught here
     * and reach the caller.
     */
    suspend operator fun invoke(): Result<MemberPaymentStatusResponse?> {
        val resolvedUrl = HttpClientUtil.resolveUrl(url)

        val response: HttpResponse = httpClient.request(resolvedUrl) {
            this.method = this@ApiCallLambda.method
            timeout {
                requestTimeoutMillis = timeoutMs
            }
            val requestBody = this@ApiCallLambda.body
            if (requestBody != null) {
                contentType(ContentType.Application.Json)
                setBody(requestBody)
            }
        }

        val code = response.status.value
        // Only 200 and 204 pass, so any other status, including 201, fails before the body is
        // read.
        if (code != 200 && code != HttpStatusCode.NoContent.value) {
            when(code) {
                401, 403 -> {
                    if (authRequired) {
                        GlobalViewModel.setBusy(true)
                    }
                    return Result.failure(Exception("需要登录"))
                }
                else -> {
                    val errorMessage = "接口调用失败：${response.status}"
                    ToasterViewModel.showWarning(errorMessage)
                    return Result.failure(Exception(errorMessage))
                }
            }
        }
        if (MemberPaymentStatusResponse::class == Unit::class && HttpClientUtil.isEmptyResponse(response)) {
            @Suppress("UNCHECKED_CAST")
            return Result.success(Unit as MemberPaymentStatusResponse)
        }

        // runCatching stops a malformed body from throwing, and the return inside onFailure exits
        // invoke, so getOrThrow below only sees success.
        val parsedResult = runCatching { response.body<Response<MemberPaymentStatusResponse?>>() }
        parsedResult.onFailure { throwable ->
            HttpClientUtil.logger.e { "response = ${response.bodyAsText()} , error = $throwable" }
            return Result.failure(HttpClientUtil.toException(throwable, "响应解析失败"))
        }

        val apiResponse = parsedResult.getOrThrow()
        return when (apiResponse.code) {
            200 -> {
                apiResponse.msg?.let { ToasterViewModel.showSuccess(it) }
                // A 200 envelope may still carry null data, which becomes Result.success(null).
                Result.success(apiResponse.data)
            }
            401, 403 -> {
                if (authRequired) {
                    GlobalViewModel.setBusy(true)
                }
                Result.failure(Exception("需要登录"))
            }
            // Code 9999 always fails, but the toast appears only when the two Environment values
            // match.
            9999 -> {
                if (Environment.currentEnvironment == Environment.current) {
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
    }
}
