package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.contentType
import io.ktor.util.reflect.typeInfo

/**
 * HTTP 请求执行器：负责真正发出请求并解析响应。
 */
suspend fun runRequest(
    client: HttpClient,
    url: String,
    logoutOnAuth: Boolean,
    method: HttpMethod,
    body: Any?,
    timeoutMs: Long,
    token: String,
): Result<Unit?> {
    val finalUrl = HttpClientUtil.resolveUrl(url)

    val response = client.request(finalUrl) {
        this.method = method
        // Overrides the client's request timeout for this call only; timeoutMs is in milliseconds.
        timeout { requestTimeoutMillis = timeoutMs }
        if (body != null) {
            contentType(ContentType.Application.Json)
            // OutgoingContent is sent as is; any other body goes through the JSON serializer.
            when (body) {
                is OutgoingContent -> setBody(body)
                else -> setBody(body, typeInfo<Any>())
            }
        }
        header(HttpHeaders.Authorization, "Bearer $token")
    }

    // HTTP status is checked first; only 200 and 204 bodies are read as the Response envelope.
    when (response.status) {

        HttpStatusCode.OK,
        HttpStatusCode.NoContent -> {
            // 空响应
            if (Unit::class.java == Unit::class.java &&
                HttpClientUtil.isEmptyResponse(response)
            ) {
                // An empty 200 or 204 body counts as success with no parsing.
                return Result.success(Unit)
            }
            // 正常解析
            val parsed = runCatching { response.body<Response<Unit?>>() as Response<Unit> }
                .onFailure {
                    // The raw body is logged before the parse error becomes a failure.
                    HttpClientUtil.logger.e { "response = ${response.bodyAsText()} , error = $it" }
                }

            val api = parsed.getOrElse {
                return Result.failure(HttpClientUtil.toException(it, "响应解析失败"))
            }

            // api.code is the envelope's own code; 401 and 403 here act like the HTTP ones.
            when (api.code) {
                200 -> {
                    api.msg?.let { ToasterViewModel.showSuccess(it) }
                    return Result.success(api.data)
                }

                HttpStatusCode.Unauthorized.value,
                HttpStatusCode.Forbidden.value -> {
                    if (logoutOnAuth) {
                        GlobalViewModel.setBusy(true)
                    }
                    return Result.failure(Exception("需要登录"))
                }

                9999 -> {
                    // The warning is shown only in development; elsewhere this failure stays
                    // silent.
                    if (Environment.DevelopmentEnvironment == Environment.current) {
                        ToasterViewModel.showWarning("系统忙，请稍后再试")
                    }
                    return Result.failure(Exception("请稍后再试"))
                }

                else -> {
                    // Falls back to a generic text when msg is null.
                    val msg = api.msg ?: "接口调用失败"
                    ToasterViewModel.showWarning(msg)
                    return Result.failure(Exception(msg))
                }
            }
        }

        HttpStatusCode.Unauthorized,
        HttpStatusCode.Forbidden -> {
            if (logoutOnAuth) GlobalViewModel.setBusy(true)
            return Result.failure(Exception("需要登录"))
        }

        else -> {
            val msg = "接口调用失败：${response.status}"
            ToasterViewModel.showWarning(msg)
            return Result.failure(Exception(msg))
        }
    }
}
