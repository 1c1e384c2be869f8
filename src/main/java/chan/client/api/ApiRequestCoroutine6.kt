/*
 * Sends one HTTP request and turns the reply into a Result, with toasts and the global busy flag
 * as side effects along the way. The HTTP status is checked first, and any status other than 200
 * or 204 fails before the body is read. Otherwise the body is decoded as a Response envelope, and
 * its own code picks success, login failure, a busy failure or a generic failure. Decoding errors
 * are logged with the raw body text and wrapped through toException.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.Response
import dzx.chan.client.api.data.WxLoginCreateResponse
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

internal suspend fun invokeCoroutine(
    client: HttpClient,
    url: String,
    clearSessionOnAuthFail: Boolean,
    method: HttpMethod,
    body: Any?,
    timeoutMs: Long,
): Result<WxLoginCreateResponse?> {
    val resolvedUrl = HttpClientUtil.instance.resolveUrl(url)

    val rawResponse = client.request(resolvedUrl) {
        this.method = method
        // The timeout is set for this call only, from timeoutMs.
        timeout(TimeoutConfigurer(timeoutMs))
        // The JSON content type and body are set only when a body is given, so bodiless calls send
        // no JSON header.
        if (body != null) {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
    }

    val statusCode = rawResponse.status.value
    if (statusCode != 200 && statusCode != HttpStatusCode.NoContent.value) {
        return when (statusCode) {
            // Auth statuses show no warning toast, and set the busy flag only when
            // clearSessionOnAuthFail is true.
            401, 403 -> {
                if (clearSessionOnAuthFail) {
                    GlobalViewModel.instance.setBusy(true)
                }
                Result.failure(Exception("需要登录"))
            }

            else -> {
                val error = "接口调用失败：${rawResponse.status}"
                ToasterViewModel.showWarning(error)
                Result.failure(Exception(error))
            }
        }
    }

    if (WxLoginCreateResponse::class == Unit::class && HttpClientUtil.instance.isEmptyResponse(rawResponse)) {
        @Suppress("UNCHECKED_CAST")
        return Result.success(Unit as WxLoginCreateResponse)
    }

    // runCatching keeps a decoding exception inside the Result, so the fold below handles it
    // instead of it escaping the coroutine.
    val decoded = runCatching { rawResponse.body<Response<WxLoginCreateResponse?>>() }
        .onFailure { error ->
            HttpClientUtil.instance.logger.e { "response = ${rawResponse.bodyAsText()} , error = $error" }
        }

    decoded.fold(
        onSuccess = { response ->
            return when (response.code) {
                200 -> {
                    // The success toast appears only when msg is non-null, and a null data value
                    // still counts as success.
                    response.msg?.let { ToasterViewModel.showSuccess(it) }
                    Result.success(response.data)
                }

                401, 403 -> {
                    if (clearSessionOnAuthFail) {
                        GlobalViewModel.instance.setBusy(true)
                    }
                    Result.failure(Exception("需要登录"))
                }

                // Code 9999 always fails, but its warning toast appears only in the development
                // environment.
                9999 -> {
                    // The "system busy" toast is only shown in the development environment
                    if (Environment.Type.DevelopmentEnvironment == Environment.Type.current) {
                        ToasterViewModel.showWarning("系统忙，请稍后再试")
                    }
                    Result.failure(Exception("请稍后再试"))
                }

                else -> {
                    // When msg is null, a fixed fallback text is used for both the toast and the
                    // exception.
                    val errorMessage = response.msg ?: "接口调用失败"
                    ToasterViewModel.showWarning(errorMessage)
                    Result.failure(Exception(errorMessage))
                }
            }
        },
        onFailure = {
            return Result.failure(
                HttpClientUtil.instance.toException(
                    it,
                    "响应解析失败"
                )
            )
        },
    )
}
