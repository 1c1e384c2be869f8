/*
 * Sends one HTTP call through the Ktor client and turns its outcome into a Result holding a
 * WxMiniLoginStatusResponse or an exception. invokeRequest resolves the URL through
 * HttpClientUtil, then builds the request with method, timeout and an optional JSON body, and
 * executes it. The result is decided in two layers: first the HTTP status, then the code field of
 * the wrapped Response body. Failures also raise a warning toast, and login failures can call
 * GlobalViewModel.setBusy(true).
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import app.chan.client.util.HttpClientUtil
import dzx.chan.client.api.data.Response
import dzx.chan.client.api.data.WxMiniLoginStatusResponse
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
import io.ktor.http.contentType
import io.ktor.http.content.OutgoingContent
import kotlinx.coroutines.CoroutineScope

/**
 * Each instance describes one request; authRequired only matters when the server answers 401 or
 * 403.
 */
class WxMiniLoginStatusRequest(
    private val client: HttpClient,
    private val url: String,
    private val authRequired: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long,
) {
    suspend fun invokeRequest(scope: CoroutineScope): Result<WxMiniLoginStatusResponse?> = HttpClientUtil.instance.run {

        val resolvedUrl: String = resolveUrl(url)
        // 创建新的请求构建器
        val newBuilder = HttpRequestBuilder()
        newBuilder.url(resolvedUrl)
        newBuilder.method = method
        newBuilder.timeout { requestTimeoutMillis = timeoutMs }

        // Content-Type JSON is set only when a body exists, so a null body sends neither a body
        // nor a content type.
        if (body != null) {
            newBuilder.contentType(ContentType.Application.Json)
            // OutgoingContent is passed through unchanged, while any other object goes to setBody
            // to be serialized by its type.
            if (body is OutgoingContent) {
                newBuilder.setBody(body as OutgoingContent)
            } else {
                newBuilder.setBody(body)
            }
        }

        var statement = HttpStatement(newBuilder, client)
        val response = statement.execute()

        val code = response.status.value
        // Only HTTP 200 and 204 read the body; every other status fails without parsing.
        when (code) {
            200, 204 -> {
                // 处理空响应
                if (WxMiniLoginStatusResponse::class == Unit::class && isEmptyResponse(response)) {
                    return Result.success(Unit as WxMiniLoginStatusResponse)
                }

                // A body that does not parse as Response is logged as raw text and returned as a
                // failure wrapped by toException.
                val resp = runCatching {
                    response.body<Response<WxMiniLoginStatusResponse?>>()
                }.getOrElse { e ->
                    logger.e {
                        "response = ${
                            response.bodyAsText()
                        } , error = ${e}"
                    }
                    return Result.failure(e.toException("响应解析失败"))
                }

                // HTTP 200 can still fail here, because the envelope's own code is checked again.
                return@run when (resp.code) {
                    200 -> {
                        // A non-null msg is shown as a success toast, and data may be null even on
                        // success.
                        resp.msg?.let {
                            ToasterViewModel.showSuccess(it)
                        }
                        Result.success(resp.data)
                    }

                    // This matches the handling of HTTP 401 and 403 below, so both layers give the
                    // same result.
                    401, 403 -> {
                        // 判断是否需要登录
                        if (authRequired) {
                            GlobalViewModel.instance.setBusy(true)
                        }
                        Result.failure(Exception("需要登录"))
                    }

                    9999 -> {
                        // The warning toast appears only in the development environment; elsewhere
                        // this fails without a toast.
                        if (Environment.DevelopmentEnvironment == Environment.current) {
                            ToasterViewModel.showWarning("系统忙，请稍后再试")
                        }
                        Result.failure(Exception("请稍后再试"))
                    }

                    else -> {
                        // Example: code 500 with a null msg shows and returns "接口调用失败".
                        val msg = resp.msg ?: "接口调用失败"
                        ToasterViewModel.showWarning(msg)
                        Result.failure(Exception(msg))
                    }
                }
            }

            401, 403 -> {
                if (authRequired) {
                    GlobalViewModel.instance.setBusy(true)
                }
                return Result.failure(Exception("需要登录"))
            }

            else -> {

                // HttpStatusCode prints as value and description, giving for example "接口调用失败：404
                // Not Found".
                val errMsg = "接口调用失败：${response.status}"
                ToasterViewModel.showWarning(errMsg)
                return Result.failure(Exception(errMsg))
            }
        }
    }
}
