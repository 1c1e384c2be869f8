/*
 * Sends one HTTP request and turns its outcome into a Result. The HTTP status is checked first.
 * Then, unless the helper reports an empty body, the body is parsed as a Response envelope whose
 * own code decides between success and failure. Along the way it shows toasts through
 * ToasterViewModel, and for login failures on requests marked authRequired it calls
 * GlobalViewModel.setBusy(true).
 */
package dzx.chan.client.monitor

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
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.contentType

/**
 * Returns success with the envelope's data, or success(Unit) for an empty body; every other path
 * returns a failure carrying a user-facing message.
 */
suspend fun executeApiRequest(
    desClient: HttpClient,
    url: String,
    authRequired: Boolean,
    method: HttpMethod,
    body: Any?,
    timeoutMs: Long,
    token: String?,
): Result<Unit?> {

    val checkedUrl = HttpClientUtil.resolveUrl(url)

    val response = desClient.request {
        url(checkedUrl)
        this.method = method
        timeout {
            requestTimeoutMillis = timeoutMs
        }
        // The JSON content type is set only when a body is given, so bodiless requests send no
        // content type.
        if (body != null) {
            contentType(ContentType.Application.Json)
            //已经序列化好的直接传递
            if (body is OutgoingContent) {
                setBody(body)
            } else {
                setBody(body)
            }
        }
        headers.append(HttpHeaders.Authorization, "Bearer ${token ?: ""}")
    }


    // Only 200 and 204 fall through to parsing; for example a 201 lands in the else branch and
    // becomes a failure with a warning toast.
    when (response.status.value) {
        HttpStatusCode.OK.value, HttpStatusCode.NoContent.value -> Unit

        HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
            if (authRequired) {
                GlobalViewModel.setBusy(true)
            }
            return Result.failure(Exception("需要登录"))
        }

        else -> {
            val errorMsg = "接口调用失败：${response.status}"
            ToasterViewModel.showWarning(errorMsg)
            return Result.failure(Exception(errorMsg))
        }
    }

    // This runs before parsing, so a response the helper treats as empty succeeds without its body
    // being read.
    if (HttpClientUtil.isEmptyResponse(response)) {
        return Result.success(Unit)
    }


    // runCatching turns a parse error into a failure Result instead of letting it propagate.
    val parsedResult = runCatching { response.body<Response<Unit?>>() }

    parsedResult.onFailure {
        // Log the raw body so that unparsable responses can be inspected
        HttpClientUtil.logger.e { "response = ${response.bodyAsText()} , error = $it" }
        // This return leaves the whole function from inside the inline lambda, so the getOrThrow
        // below only runs after a successful parse and cannot throw.
        return Result.failure(HttpClientUtil.toException(it, "响应解析失败"))
    }

    val apiResponse = parsedResult.getOrThrow()

    // A 200 HTTP status can still carry a failing envelope code, so both layers are checked; 401
    // and 403 here behave the same as the HTTP-level branch.
    return when (apiResponse.code) {
        200 -> {
            if (apiResponse.msg != null) {
                ToasterViewModel.showSuccess(apiResponse.msg)
            }
            Result.success(apiResponse.data)
        }

        401, 403 -> {
            if (authRequired) {
                GlobalViewModel.setBusy(true)
            }

            Result.failure(Exception("需要登录"))
        }

        // The warning toast appears only when the current environment is development; elsewhere
        // code 9999 fails without a toast.
        9999 -> {
            if (Environment.DevelopmentEnvironment.development == Environment.DevelopmentEnvironment.current) {
                ToasterViewModel.showWarning("系统忙，请稍后再试")
            }
            Result.failure(Exception("请稍后再试"))
        }

        else -> {
            val msg = apiResponse.msg ?: "接口调用失败"
            ToasterViewModel.showWarning(msg)
            Result.failure(Exception(msg))
        }
    }
}
