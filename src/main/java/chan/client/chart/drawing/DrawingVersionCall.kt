/*
 * Sends one drawing-list request and turns the result into a Result of DrawingVersionResponse or
 * null. The HTTP status is checked first: any status other than 200 or 204 fails at once. After
 * that, an empty body counts as success with null. Otherwise the body is parsed as a Response
 * wrapper, and its code decides between success and failure, which toast is shown, and whether the
 * global busy flag is set.
 */
package chan.client.chart.drawing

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
 * Versioned drawing list call.
 */
internal suspend fun CoroutineScope.requestDrawingVersion(
    client: HttpClient,
    path: String,
    notifyOnAuthFail: Boolean,
    method: HttpMethod,
    body: Any?,
    timeoutMs: Long,
    requestKey: String,
    requestVersion: String
): Result<DrawingVersionResponse?> {
    val response = client.request {
        url(HttpClientUtil.buildUrl(path))
        this.method = method
        timeout { requestTimeoutMillis = timeoutMs }
        if (body != null) {
            contentType(ContentType.Application.Json)
            setBody(body)
        } else {
            // Appends the drawing list version body.
            contentType(ContentType.Application.Json)
            // When the caller passes no body, the request still sends JSON: a DrawingListRequest
            // built from requestKey and requestVersion.
            setBody(DrawingListRequest(requestKey, requestVersion))
        }
    }

    // Converts HTTP status to final drawing result.
    val statusCode = response.status.value
    // A 204 passes this check and goes on to the empty-body check; any other non-200 status ends
    // here without reading the body.
    if (statusCode != HttpStatusCode.OK.value && statusCode != HttpStatusCode.NoContent.value) {
        return when (statusCode) {
            401, 403 -> {
                if (notifyOnAuthFail) {
                    // An auth failure sets the busy flag only when notifyOnAuthFail is true; the
                    // returned Result is a failure either way.
                    GlobalViewModel.setBusy(true)
                }
                Result.failure(Exception("需要登录"))
            }

            else -> {
                "接口调用失败：${response.status}".let { message ->
                    ToasterViewModel.showWarning(message)
                    Result.failure(Exception(message))
                }
            }
        }
    }

    if (HttpClientUtil.hasEmptyBody(response)) {
        return Result.success(null)
    }

    // runCatching catches deserialization errors so they reach onFailure, which logs the raw body
    // text and returns a wrapped failure instead of throwing.
    val parsed = runCatching { response.body<Response<DrawingVersionResponse?>>() }
    return parsed.fold(
        onSuccess = { apiResponse ->
            when (apiResponse.code) {
                200 -> {
                    // On code 200, a non-null msg is still shown as an info toast, and data may
                    // itself be null.
                    apiResponse.msg?.let { ToasterViewModel.showInfo(it) }
                    Result.success(apiResponse.data)
                }

                401, 403 -> {
                    if (notifyOnAuthFail) {
                        GlobalViewModel.setBusy(true)
                    }
                    Result.failure(Exception("需要登录"))
                }

                // Server busy; the toast is only shown in the production environment.
                9999 -> {
                    // Outside production, code 9999 fails with no toast.
                    if (Environment.Type.PRODUCTION == Environment.Type.current) {
                        ToasterViewModel.showWarning("系统忙，请稍后再试")
                    }
                    Result.failure(Exception("请稍后再试"))
                }

                else -> {
                    // A null msg falls back to a fixed text, and that same text is both toasted
                    // and used as the exception message.
                    val message = apiResponse.msg ?: "接口调用失败"
                    ToasterViewModel.showWarning(message)
                    Result.failure(Exception(message))
                }
            }
        },
        onFailure = { e ->
            HttpClientUtil.logger.e { "response = ${response.bodyAsText()} , error = $e" }
            Result.failure(HttpClientUtil.wrapError(e, "响应解析失败"))
        }
    )
}
