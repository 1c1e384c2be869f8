/*
 * Sends one HTTP request through a Ktor client and turns the outcome into a Kotlin Result. The URL
 * is resolved first, a JSON body is attached only when one is given, and a per-request timeout is
 * set. HTTP 200 and 204 replies are unwrapped from the Response envelope and judged by its own
 * code field. 401, 403 and all other statuses fail directly, and several branches also show toasts
 * or mark the global view model busy.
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
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope

/**
 * 网络请求：发送请求并解析统一的 Response 结构
 */
suspend inline fun <reified T> CoroutineScope.invoke(
    client: HttpClient,
    url: String,
    clearSession: Boolean,
    method: HttpMethod,
    body: Any?,
    timeout: Long,
): Result<T?> {
    val finalUrl = HttpClientUtil.resolveUrl(url)

    val response = client.request {
        this.url(finalUrl)
        this.method = method
        // The timeout covers the whole request in milliseconds.
        this.timeout { requestTimeoutMillis = timeout }

        // With a null body, no content type is set and nothing is sent.
        if (body != null) {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
    }

    // 统一处理HTTP响应状态
    return when (response.status.value) {
        // A 204 with a non-Unit T still goes to envelope parsing, so an empty body ends in the
        // parse-failure branch.
        HttpStatusCode.OK.value, HttpStatusCode.NoContent.value -> {
            // T为Unit且响应体为空时直接返回成功，否则按 Response<T> 解析
            if (T::class == Unit::class && HttpClientUtil.isEmptyResponse(response)) {
                // This cast holds because T is reified and was just checked to be Unit.
                Result.success(Unit as T)
            } else {
                val apiResponse = kotlin.runCatching {
                    // Inside runCatching, a deserialization error becomes a failure and is handled
                    // by onFailure below.
                    response.body<Response<T?>>()
                }
                apiResponse.fold(
                    onSuccess = { apiResponse ->
                        when (apiResponse.code) {
                            HttpStatusCode.OK.value -> {
                                apiResponse.msg?.let { ToasterViewModel.showSuccess(it) }
                                // Success can carry null data when the envelope has no data.
                                Result.success(apiResponse.data)
                            }
                            // The envelope can report 401 or 403 even over HTTP 200, and this
                            // branch does the same as the HTTP-level one.
                            HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                                if (clearSession) {
                                    GlobalViewModel.instance.setBusy(true)
                                }
                                Result.failure(Exception("需要登录"))
                            }
                            // The warning is shown only in the development environment, but
                            // callers always get a failure.
                            9999 -> {
                                if (Environment.developmentEnvironment == Environment.current) {
                                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                                }
                                Result.failure(Exception("请稍后再试"))
                            }
                            else -> {
                                val errorMsg = apiResponse.msg ?: "接口调用失败"
                                ToasterViewModel.showWarning(errorMsg)
                                Result.failure(Exception(errorMsg))
                            }
                        }
                    },
                    onFailure = { error ->
                        HttpClientUtil.logger.e { "response = ${response.bodyAsText()} , error = $error" }
                        val exception = HttpClientUtil.toException(error, "响应解析失败")
                        Result.failure(exception)
                    }
                )
            }
        }

        // clearSession only decides whether busy is set, and the failure is returned either way.
        HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
            if (clearSession) {
                GlobalViewModel.instance.setBusy(true)
            }
            Result.failure(Exception("需要登录"))
        }

        else -> {
            // Any other 2xx, such as 201, also lands here.
            val errorMessage = "接口调用失败：${response.status}"
            ToasterViewModel.showWarning(errorMessage)
            Result.failure(Exception(errorMessage))
        }
    }
}
