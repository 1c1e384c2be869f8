/*
 * Sends one HTTP request through Ktor and turns the reply into a Result instead of throwing for
 * server-side errors. An HTTP status other than 200 or 204 becomes a failure directly. Otherwise
 * the body is parsed as a Response envelope, and the envelope's own code decides the outcome.
 * User-facing messages go through ToasterViewModel, and 401 or 403 with needLogin set calls
 * GlobalViewModel.setBusy(true). The execute() call itself is not wrapped, so exceptions it throws
 * reach the caller.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import app.chan.client.util.HttpClientUtil
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.content.OutgoingContent

/**
 * 发送接口请求，并按接口返回码处理响应
 */
suspend fun runRequest(
    client: HttpClient,
    url: String,
    needLogin: Boolean,
    method: HttpMethod,
    body: Any?,
    timeoutMs: Long,
): Result<Unit?> {
    val finalUrl = HttpClientUtil.resolveUrl(url)
    val requestBuilder = HttpRequestBuilder().apply {
        url(finalUrl)
        this.method = method
        // timeoutMs covers the whole request and takes effect only when the HttpTimeout plugin is
        // installed on client.
        timeout {
            requestTimeoutMillis = timeoutMs
        }
        // A null body sends no content and no JSON Content-Type header.
        if (body != null) {
            contentType(ContentType.Application.Json) // 设置请求体类型为 JSON
            if (body is OutgoingContent) {
                setBody(body)
            } else {
                setBody(body)
            }
        }
    }
    val response = HttpStatement(requestBuilder, client).execute()
    // Only HTTP 200 and 204 reach envelope parsing; a 201, for example, falls to the else branch
    // and is reported as a failure.
    if (response.status.value == 200 || response.status.value == HttpStatusCode.NoContent.value) {
        // An empty reply succeeds with Unit without parsing.
        if (Unit::class == Unit::class && HttpClientUtil.isEmptyResponse(response)) { // 如果是空接口，就不用解析了
            return Result.success(Unit)
        }
        // Parse errors are captured so that they become a failed Result.
        val parseResult = runCatching {
            response.body<Response<Unit?>>()
        }
        val exception = parseResult.exceptionOrNull()
        if (exception == null) { // 解析成功
            val body = parseResult.getOrThrow()
            // From here the envelope code decides, so HTTP 200 with code 500 ends in the else
            // branch.
            return when (body.code) {
                200 -> {
                    if (body.msg != null) {
                        ToasterViewModel.showSuccess(body.msg)
                    }
                    Result.success(body.data)
                }
                401, 403 -> {
                    if (needLogin) {
                        GlobalViewModel.setBusy(true)
                    }
                    Result.failure(Exception("需要登录"))
                }
                9999 -> {
                    // Outside the development environment this failure shows no toast.
                    if (Environment.Type.DevelopmentEnvironment == Environment.Type.current) {
                        ToasterViewModel.showWarning("系统忙，请稍后再试")
                    }
                    Result.failure(Exception("请稍后再试"))
                }
                else -> {
                    // The same text is toasted and becomes the exception message.
                    val msg = body.msg ?: "接口调用失败"
                    ToasterViewModel.showWarning(msg)
                    Result.failure(Exception(msg))
                }
            }
        } else { // 解析失败
            HttpClientUtil.getLogger().e {
                "response = ${response.bodyAsText()} , error = $exception"
            }
            return Result.failure(HttpClientUtil.toException(exception, defaultMessage = "响应解析失败"))
        }
    } else { // 失败，不解析了
        return when (response.status.value) {
            401, 403 -> {
                if (needLogin) {
                    GlobalViewModel.setBusy(true)
                }
                Result.failure(Exception("需要登录"))
            }
            else -> {
                val msg = "接口调用失败：${response.status}"
                ToasterViewModel.showWarning(msg)
                Result.failure(Exception(msg))
            }
        }
    }
}
