/*
 * Sends one HTTP request on the Default dispatcher and turns the outcome into a Result, showing
 * toasts for most failures. The HTTP status is checked first, then a Unit call with an empty body
 * succeeds without parsing, and otherwise a Response envelope is decoded and its code picks the
 * outcome. A 401 or 403 is handled the same way at both stages, setting the global busy flag only
 * when clearSessionOnAuthFailure is true.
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
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 带数据返回的网络请求，按 Response 包装解析结果.
 */
suspend inline fun <reified T : Any> runSuspend(
    client: HttpClient,
    url: String,
    clearSessionOnAuthFailure: Boolean,
    method: HttpMethod,
    body: Any?,
    timeoutMs: Long,
): Result<T?> = withContext(Dispatchers.Default) {
    val requestUrl = HttpClientUtil.resolveUrl(url)
    val statement = client.prepareRequest {
        url(requestUrl)
        this.method = method
        timeout { requestTimeoutMillis = timeoutMs }
        // The JSON content type is set only with a body, so a bodyless request sends no content
        // type.
        if (body != null) {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
    }

    val resp = statement.execute()
    val statusCode = resp.status.value
    // Only 200 and 204 go on to parsing; a 500, for example, shows a warning with the status and
    // returns a failure.
    if (statusCode != HttpStatusCode.OK.value && statusCode != HttpStatusCode.NoContent.value) {
        when (statusCode) {
            HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                if (clearSessionOnAuthFailure) {
                    GlobalViewModel.setBusy(true)
                }
                return@withContext Result.failure(Exception("需要登录"))
            }

            else -> {
                val msg = "接口调用失败：${resp.status}"
                ToasterViewModel.showWarning(msg)
                return@withContext Result.failure(Exception(msg))
            }
        }
    }

    // The reified T makes this class check possible at runtime, so an empty body does not have to
    // be decoded when T is Unit.
    if (T::class == Unit::class && HttpClientUtil.isEmptyResponse(resp)) {
        @Suppress("UNCHECKED_CAST")
        return@withContext Result.success(Unit as T)
    }

    // On a decode error the raw body is logged and the error is wrapped with a parse-failure
    // message.
    val parsed = runCatching { resp.body<Response<T?>>() }.getOrElse { e ->
        HttpClientUtil.logger.e { "response = ${resp.bodyAsText()} , error = $e" }
        return@withContext Result.failure(HttpClientUtil.toException(e, "响应解析失败"))
    }

    when (parsed.code) {
        HttpStatusCode.OK.value -> {
            // A non-null msg on success is shown as a success toast.
            parsed.msg?.let { ToasterViewModel.showSuccess(it) }
            return@withContext Result.success(parsed.data)
        }

        HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
            if (clearSessionOnAuthFailure) {
                GlobalViewModel.setBusy(true)
            }
            return@withContext Result.failure(Exception("需要登录"))
        }

        9999 -> {
            // Code 9999 always fails, but the toast appears only in the development environment.
            if (Environment.development == Environment.current) {
                ToasterViewModel.showWarning("系统忙，请稍后再试")
            }
            return@withContext Result.failure(Exception("请稍后再试"))
        }

        else -> {
            // A missing msg falls back to a generic failure text.
            val msg = parsed.msg ?: "接口调用失败"
            ToasterViewModel.showWarning(msg)
            return@withContext Result.failure(Exception(msg))
        }
    }
}
