/*
 * Sends one HTTP request and turns both its HTTP status and the JSON envelope's code into a
 * Result, showing a toast for most failures. The URL is resolved first, then the request is sent
 * with its own timeout, and a JSON body is attached only when one is given. Only status 200 or 204
 * goes on to parsing. An empty body counts as success. Otherwise the body is read as
 * Response<Unit?> and branched on its code. On 401 or 403 at either level, the global busy flag is
 * raised when refreshOnAuthFailure is set.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the settings for one call; runRequest reads them unchanged, so each run sends a fresh
 * request with the same settings.
 */
class ApiRequestCoroutine4(
    private val client: HttpClient,
    private val url: String,
    private val refreshOnAuthFailure: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long
) {
    suspend fun runRequest(scope: CoroutineScope): Result<Unit?>
    {
            val fullUrl = HttpClientUtil.resolveUrl(url)

            val httpResponse = client.request {
                url(fullUrl)
                this.method = this@ApiRequestCoroutine4.method

                timeout {
                    requestTimeoutMillis = timeoutMs
                }

                // A null body sends neither a Content-Type header nor a payload.
                if (this@ApiRequestCoroutine4.body != null) {
                    contentType(ContentType.Application.Json)
                    setBody(this@ApiRequestCoroutine4.body)
                }
            }
            // Other 2xx codes, such as 201, fall into the else branch and are reported as
            // failures.
            when(httpResponse.status.value) {
                200, HttpStatusCode.NoContent.value -> {

                }
                // Auth failures return without a toast.
                401, 403 -> {
                    if (refreshOnAuthFailure) {
                        GlobalViewModel.setBusy(true)
                    }
                    return Result.failure(Exception("需要登录"))
                }
                else -> {
                    val errMessage = "接口调用失败：${httpResponse.status}"
                    ToasterViewModel.showWarning(errMessage)
                    return Result.failure(Exception(errMessage))
                }
            }

            // Checked before parsing, so an empty 200 or 204 succeeds without deserializing
            // anything.
            if (HttpClientUtil.isEmptyResponse(httpResponse)) {
                return Result.success(Unit)
            }

            // A parse error, or a null body cast to the non-null Response type, is caught here and
            // handled by onFailure.
            val apiResponse: Result<Response<Unit?>> = kotlin.runCatching {
                val info = typeInfo<Response<Unit?>>()
                httpResponse.call.bodyNullable(info) as Response<Unit?>
            }
            return apiResponse.fold(
                onSuccess = { response ->
                    when (response.code) {
                        200 -> {
                            // 成功时如有消息也会提示
                            response.msg?.let { ToasterViewModel.showSuccess(it) }
                            Result.success(response.data)
                        }
                        401, 403 -> {
                            if (refreshOnAuthFailure) {
                                GlobalViewModel.setBusy(true)
                            }
                            Result.failure(Exception("需要登录"))
                        }
                        // Code 9999 always fails, but it warns only in the development
                        // environment.
                        9999 -> {
                            if (Environment.DevelopmentEnvironment == Environment.current) {
                                //开发环境下提示
                                ToasterViewModel.showWarning("系统忙，请稍后再试")
                            }
                            Result.failure(Exception("请稍后再试"))
                        }

                        else -> {
                            // Falls back to a generic message when msg is null.
                            val msg = response.msg?:"接口调用失败"
                            //直接显示接口给的错误信息
                            ToasterViewModel.showWarning(msg)
                            Result.failure(Exception(msg))
                        }
                    }
                },
                onFailure = { e ->
                    HttpClientUtil.logger.e { "response = ${httpResponse.bodyAsText()} , error = $e" }
                    Result.failure(HttpClientUtil.toException(e,"响应解析失败"))
                }
            )
    }
}
