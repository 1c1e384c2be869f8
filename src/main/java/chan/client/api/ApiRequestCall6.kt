/*
 * Builds one HTTP request from the constructor values, runs it with the given client and turns the
 * outcome into a Result. The HTTP status is checked first, and only 200 and 204 bodies are parsed
 * as a Response envelope. The envelope's own code then picks success, login handling, a retry
 * notice or a warning. Side effects go through ToasterViewModel and GlobalViewModel, so a call may
 * show a toast or change global state as well as return a value.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import app.chan.client.util.HttpClientUtil
import co.touchlab.kermit.Severity
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.prepareRequest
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
 * 发送接口请求并解析统一响应结构的请求类
 */
class ApiRequestCall6(
    private val client: HttpClient,
    private val url: String,
    private val needLogin: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long
) {

    suspend fun runSuspend(cs: CoroutineScope): Result<Unit?> {
        // The local url shadows the constructor property, and only the resolved value is sent.
        val url = HttpClientUtil.instance.resolveUrl(url)
        val request = HttpRequestBuilder().apply {
            url(url)
            method = this@ApiRequestCall6.method
            // 设置超时时间
            timeout(TimeoutConfigurer(timeoutMs))
            // The JSON content type is set only when a body exists; with a null body, neither a
            // body nor a content type is set.
            this@ApiRequestCall6.body?.let {
                contentType(ContentType.Application.Json)

                // OutgoingContent is sent as it is with bodyType cleared, while any other object
                // is tagged with typeInfo Any for the client to serialize.
                if (it is OutgoingContent) {
                    // 使用直接设置的方式
                    setBody(it)
                    bodyType = null
                } else {
                    // 普通对象序列化
                    setBody(it)
                    bodyType = typeInfo<Any>()
                }
            }
        }
        val response: HttpStatement = client.prepareRequest(request)

        // Network or timeout errors thrown by execute leave runSuspend as exceptions rather than
        // Result.failure, because only body parsing below is wrapped in runCatching.
        val httpResponse = response.execute()

        return when (httpResponse.status.value) {
            HttpStatusCode.OK.value,
            HttpStatusCode.NoContent.value -> {
                // An empty 200 or 204 response succeeds with Unit before any parsing is tried.
                if (HttpClientUtil.instance.isEmptyResponse(httpResponse)) {
                    return Result.success(Unit)
                }
                // Parse errors are caught here; the raw text is logged only when Error severity is
                // enabled, then the error is wrapped by toException.
                val jsonData: Result<Response<Unit?>> = kotlin.runCatching<Response<Unit?>> { httpResponse.body() }
                jsonData.exceptionOrNull()?.let {
                    val logger = HttpClientUtil.instance.logger
                    if (logger.config.minSeverity <= Severity.Error) {
                        logger.e(
                            "response = " + httpResponse.bodyAsText() + " , error = " + it
                        )
                    }
                    return Result.failure(HttpClientUtil.instance.toException(it, "响应解析失败"))
                }
                val result: Response<Unit?> = jsonData.getOrThrow()
                // The envelope code is separate from the HTTP status, so HTTP 200 carrying code
                // 401 still ends in the login failure.
                return when (result.code) {
                    200 -> {
                        // A non-null msg is shown as a success toast, and data is returned even
                        // when it is null.
                        result.msg?.let { msg ->
                            ToasterViewModel.showSuccess(msg)
                        }
                        Result.success(result.data)
                    }

                    // This mirrors the HTTP 401/403 branch: setBusy(true) runs only when needLogin
                    // is set, but the failure is returned in either case.
                    401, 403 -> {
                        if (needLogin) {
                            GlobalViewModel.instance.setBusy(true)
                        }
                        return Result.failure(Exception("需要登录"))
                    }

                    // The warning toast appears only in the development environment, while callers
                    // always get the failure.
                    9999 -> {
                        if (Environment.DevelopmentEnvironment
                            == Environment.current
                        ) {
                            ToasterViewModel.showWarning("系统忙，请稍后再试")
                        }
                        return Result.failure(Exception("请稍后再试"))
                    }

                    else -> {
                        // For any other code, the server msg serves as both the toast and the
                        // exception text, with a fixed fallback when msg is null.
                        result.msg?.let { msg ->
                            ToasterViewModel.showWarning(msg)
                            Result.failure(Exception(msg))
                        } ?: run {
                            ToasterViewModel.showWarning("接口调用失败")
                            Result.failure(Exception("接口调用失败"))
                        }
                    }
                }
            }

            HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                if (needLogin) {
                    GlobalViewModel.instance.setBusy(true)
                }
                Result.failure(Exception("需要登录"))
            }

            else -> {
                // The status text includes code and description, for example "接口调用失败：404 Not
                // Found".
                var msg = "接口调用失败：${httpResponse.status}"
                ToasterViewModel.showWarning(msg)
                Result.failure(Exception(msg))
            }
        }
    }
}
