/*
 * Builds one HTTP request from the path, method, optional JSON body, timeout and expected-account
 * header, runs it once and turns the outcome into a Result of FavoriteMutationResponse. A 200 or
 * 204 status leads to decoding a Response envelope, whose code field chooses success, login
 * required, busy or generic failure. Any other status maps straight to login required or a
 * failure. Login-required cases set the global busy flag only when requireLogin is true, and most
 * failure paths also show a warning toast.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import dzx.chan.client.api.data.FavoriteMutationResponse
import dzx.chan.client.api.data.Response
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

/**
 * 发送收藏变更请求并解析为 [Response]：
 * - HTTP 状态码为 200 或 204 时视为请求成功，再按响应体中的 `code` 判定结果；
 * - 401 / 403 视为需要登录。
 */
internal class FavoriteMutationRequest2(
    private val httpClient: HttpClient,
    private val path: String,
    private val requireLogin: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long,
    private val expectedAccount: String
) {

    suspend fun runSuspend(
        scope: CoroutineScope,
    ): Result<FavoriteMutationResponse?> {
        val url = HttpClientUtil.instance.resolveUrl(path)
        val builder = HttpRequestBuilder().also { builder ->
            builder.url(url)
            builder.method = method
            builder.timeout { requestTimeoutMillis = timeoutMs }
            // With a null body, neither the JSON content type nor a body is set, so a bodiless
            // request goes out with only the URL, method, timeout and header.
            body?.let { body ->
                builder.contentType(ContentType.Application.Json)
                when (body) {
                    is OutgoingContent -> builder.setBody(body)
                    else -> {
                        builder.setBody(body)
                        builder.bodyType = typeInfo<Any>()
                    }
                }
            }
            builder.header("X-Expected-Account", expectedAccount)
        }
        // The request runs exactly once; every branch below reads this single response.
        val firstResponse = HttpStatement(builder, httpClient).execute()
        val util = HttpClientUtil.instance
        val httpStatus = firstResponse.status
        val statusCode = httpStatus.value
        // 200 与 204 均视为 HTTP 层面的成功
        if (statusCode == HttpStatusCode.OK.value || statusCode == HttpStatusCode.NoContent.value) {
            val emptyAccepted = FavoriteMutationResponse::class == Unit::class
                && util.isEmptyResponse(firstResponse)
            if (emptyAccepted) {
                @Suppress("UNCHECKED_CAST")
                return Result.success(Unit as FavoriteMutationResponse)
            }
            // runCatching turns a decode error into the onFailure branch, which logs the raw body
            // text and wraps the error through toException with a fallback message.
            val entry = runCatching { firstResponse.call.body<Response<FavoriteMutationResponse?>>() }
            return entry.fold(
                onSuccess = { responseBody ->
                    when (responseBody.code) {
                        // Code 200 in the envelope is the only success; data may be null, which
                        // yields a successful Result holding null, and the success toast appears
                        // only when msg is non-null.
                        200 -> {
                            responseBody.msg?.let {
                                ToasterViewModel.showSuccess(it)
                            }
                            Result.success(responseBody.data)
                        }

                        // 401 and 403 inside the envelope are handled the same way as the matching
                        // HTTP statuses in the else branch below.
                        HttpStatusCode.Unauthorized.value,
                        HttpStatusCode.Forbidden.value -> {
                            if (requireLogin) {
                                GlobalViewModel.instance.setBusy(true)
                            }
                            Result.failure(Exception("需要登录"))
                        }

                        // Code 9999 shows its toast only in the development environment; elsewhere
                        // the caller still gets a failure, but no toast appears.
                        9999 -> {
                            if (Environment.DevelopmentEnvironment == Environment.current) {
                                ToasterViewModel.showWarning("系统忙，请稍后再试")
                            }
                            Result.failure(Exception("请稍后再试"))
                        }

                        else -> {
                            // For example, code 500 with a null msg shows the warning "接口调用失败" and
                            // fails with that same message.
                            val msg = responseBody.msg ?: "接口调用失败"
                            ToasterViewModel.showWarning(msg)
                            Result.failure(Exception(msg))
                        }
                    }

                },
                onFailure = { throwable ->
                    util.logger.e {
                        "response = ${firstResponse.bodyAsText()} , error = $throwable"
                    }
                    val ex = util.toException(throwable, "响应解析失败")
                    Result.failure(ex)
                }
            )
        } else {
            // A status such as 500 gives a message built from HttpStatusCode's text, for example
            // "接口调用失败：500 Internal Server Error".
            return when (httpStatus) {
                HttpStatusCode.Unauthorized, // 未鉴权
                HttpStatusCode.Forbidden -> { // 无权限访问
                    // When requireLogin is false, a 401 or 403 only returns the failure and leaves
                    // the busy flag untouched.
                    if (requireLogin) {
                        GlobalViewModel.instance.setBusy(true)
                    }
                    Result.failure(Exception("需要登录"))
                }

                else -> {
                    val msg = "接口调用失败：$httpStatus"
                    ToasterViewModel.showWarning(msg)
                    Result.failure(Exception(msg))
                }
            }
        }
    }

}
