/*
 * Performs one HTTP call through the given client and turns its outcome into a Kotlin Result,
 * showing toasts and setting the global busy flag as side effects. The request is built by
 * invokeInScope and passed as a lambda to getResponse. getResponse checks the HTTP status first
 * and then the code inside the JSON envelope. Any non-success case becomes Result.failure rather
 * than a thrown exception.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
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
import kotlinx.coroutines.CoroutineScope

/**
 * 接口调用
 */
internal class ApiCallLambda3(
    private val client: HttpClient,
    private val url: String,
    private val requireLogin: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMillis: Long,
) {
    /**
     * T is fixed to Unit here, so a 200 or 204 with an empty body succeeds without parsing. A
     * non-null body is sent as JSON; a null body sends no content type.
     */
    suspend fun CoroutineScope.invokeInScope(): Result<Unit?> =
        getResponse<Unit> {
            client.request(HttpClientUtil.resolveUrl(url)) {
                this.method = this@ApiCallLambda3.method
                timeout(RequestTimeoutSetter(timeoutMillis))
                if (this@ApiCallLambda3.body != null) {
                    contentType(ContentType.Application.Json)
                    setBody(this@ApiCallLambda3.body)
                }
            }
        }

    // 返回Result
    private suspend inline fun <reified T : Any> getResponse(launcher: () -> HttpResponse): Result<T?> {
        return launcher().let { response: HttpResponse ->
            when (response.status.value) {
                // Only 200 and 204 reach envelope parsing. Every other status goes to the two
                // branches below.
                HttpStatusCode.OK.value, HttpStatusCode.NoContent.value -> {
                    if (T::class == Unit::class) {
                        if (HttpClientUtil.isEmptyResponse(response)) {
                            return Result.success(Unit as T)
                        }
                    }
                    // Deserialization errors are caught into a Result so the raw text can be
                    // logged before returning a wrapped failure.
                    val result = try {
                        Result.success(response.body<Response<T?>>())
                    } catch (e: Throwable) {
                        Result.failure<Response<T?>>(e)
                    }
                    result.exceptionOrNull()?.let {
                        HttpClientUtil.logger.e { "response = ${response.bodyAsText()} , error = $it" }
                        Result.failure<T?>(HttpClientUtil.toException(it, "响应解析失败"))
                    } ?: result.getOrThrow().let {
                        when (it.code) {
                            HttpStatusCode.OK.value -> {
                                // A message in a successful envelope is shown as a success toast.
                                // The data is returned even if null.
                                it.msg?.let {
                                    ToasterViewModel.showSuccess(it)
                                }
                                Result.success(it.data)
                            }
                            // 401 or 403 inside the envelope is handled the same way as the
                            // HTTP-level 401 or 403 below. The busy flag is set only when
                            // requireLogin is true.
                            HttpStatusCode.Unauthorized.value,
                            HttpStatusCode.Forbidden.value -> {
                                // 未授权
                                if (requireLogin) {
                                    GlobalViewModel.setBusy(
                                        busy = true
                                    )
                                }
                                Result.failure<T?>(Exception("需要登录"))
                            }
                            // For envelope code 9999 the warning toast appears only in the
                            // development environment, but failure is returned in every
                            // environment.
                            9999 -> {
                                // 服务器返回的code=9999
                                if (Environment.DevelopmentEnvironment == Environment.current) {
                                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                                }
                                Result.failure<T?>(Exception("请稍后再试"))
                            }
                            else -> {
                                // The server message is preferred, with a fixed fallback text. It
                                // is used for both the toast and the exception.
                                val str = it.msg ?: "接口调用失败"
                                ToasterViewModel.showWarning(str)
                                Result.failure<T?>(Exception(str))
                            }
                        }
                    }
                }
                HttpStatusCode.Unauthorized.value,
                HttpStatusCode.Forbidden.value -> {
                    // 未授权
                    if (requireLogin) {
                        GlobalViewModel.setBusy(
                            busy = true
                        )
                    }
                    Result.failure<T?>(Exception("需要登录"))
                }
                else -> {
                    // The exception message includes the HTTP status, for example a 500 response,
                    // and the same text is shown as a warning toast.
                    Result.failure<T?>(Exception("接口调用失败：${response.status}").also {
                        ToasterViewModel.showWarning(
                            it.message ?: "接口调用失败"
                        )
                    })
                }
            }
        }
    }
}
