/*
 * Sends one HTTP request with Ktor and turns the reply into a Result, showing toasts and setting
 * GlobalViewModel's busy flag on the way. There are two paths: runRequest sends a bearer token and
 * always yields a Unit-typed result, while RequestExecutor.runSuspend decodes a generic
 * Response<T> envelope. Both resolve the URL through HttpClientUtil first. Both mark a non-null
 * body as JSON and apply a per-request timeout. Both accept only HTTP 200 or 204 as readable, and
 * then branch on the envelope's own code, so a 200 reply can still end in failure.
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
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import kotlinx.coroutines.CoroutineScope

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
        timeout { requestTimeoutMillis = timeoutMs }
        // A null body sends no body and no JSON Content-Type. OutgoingContent is passed through as
        // it is; any other object is set with Any as its declared type.
        if (body != null) {
            contentType(ContentType.Application.Json)
            when (body) {
                is OutgoingContent -> setBody(body)
                else -> setBody(body, typeInfo<Any>())
            }
        }
        // Every request from this function carries the token as a Bearer Authorization header.
        header(HttpHeaders.Authorization, "Bearer $token")
    }

    // Only 200 and 204 get their body read; every other HTTP status fails without parsing.
    when (response.status) {

        HttpStatusCode.OK,
        HttpStatusCode.NoContent -> {
            // 空响应
            if (Unit::class.java == Unit::class.java &&
                HttpClientUtil.isEmptyResponse(response)
            ) {
                // An empty 200 or 204 reply counts as success without any decoding.
                return Result.success(Unit)
            }
            // 正常解析
            val parsed = runCatching { response.body<Response<Unit?>>() as Response<Unit> }
                .onFailure {
                    // A decode failure is logged with the raw body text before it is converted to
                    // a failed Result.
                    HttpClientUtil.logger.e { "response = ${response.bodyAsText()} , error = $it" }
                }

            val api = parsed.getOrElse {
                return Result.failure(HttpClientUtil.toException(it, "响应解析失败"))
            }

            // The envelope's code decides the outcome. For example, HTTP 200 carrying code 401
            // fails with "需要登录", just as an HTTP 401 does.
            when (api.code) {
                200 -> {
                    api.msg?.let { ToasterViewModel.showSuccess(it) }
                    return Result.success(api.data)
                }

                HttpStatusCode.Unauthorized.value,
                HttpStatusCode.Forbidden.value -> {
                    // logoutOnAuth only controls setBusy(true); the login failure is returned in
                    // both cases.
                    if (logoutOnAuth) {
                        GlobalViewModel.setBusy(true)
                    }
                    return Result.failure(Exception("需要登录"))
                }

                9999 -> {
                    // The warning toast for code 9999 appears only in the development environment,
                    // but the result is a failure in every environment.
                    if (Environment.DevelopmentEnvironment == Environment.current) {
                        ToasterViewModel.showWarning("系统忙，请稍后再试")
                    }
                    return Result.failure(Exception("请稍后再试"))
                }

                else -> {
                    // A missing msg falls back to generic text, which is both toasted and used as
                    // the exception message.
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
            // For any other status, such as 500, the message embeds the status text and is shown
            // as a warning.
            val msg = "接口调用失败：${response.status}"
            ToasterViewModel.showWarning(msg)
            return Result.failure(Exception(msg))
        }
    }
}

/**
 * Holds the settings for one request; clearSession plays the role that logoutOnAuth has in
 * runRequest.
 */
internal class RequestExecutor(
    val client: HttpClient,
    val url: String,
    val clearSession: Boolean,
    val method: HttpMethod,
    val body: Any?,
    val timeoutMs: Long
) {

    /**
     * The reified T lets the code compare T with Unit at runtime and decode Response<T>.
     */
    suspend inline fun <reified T> runSuspend(
        @Suppress("UNUSED_PARAMETER") scope: CoroutineScope
    ): Result<T> {
        val finalUrl = HttpClientUtil.resolveUrl(url)
        val req = HttpRequestBuilder().apply {
            url(finalUrl)
            this.method = this@RequestExecutor.method
            // TimeoutConfigurer sets only requestTimeoutMillis; connect and socket timeouts stay
            // at the client defaults.
            timeout { TimeoutConfigurer(timeoutMs).applyTimeout(this) }
            this@RequestExecutor.body?.let {
                contentType(ContentType.Application.Json)
                if (it is OutgoingContent) {
                    setBody(it)
                    bodyType = null
                } else {
                    setBody(it)
                }
            }
        }
        // The prepared builder is executed through an HttpStatement against the given client.
        val stmt = HttpStatement(req, client)
        val resp = stmt.execute()
        if (resp.status.value == 200 || resp.status == HttpStatusCode.NoContent) {
            // Unit results accept a response without a body
            if (T::class == Unit::class && HttpClientUtil.isEmptyResponse(resp)) {
                @Suppress("UNCHECKED_CAST")
                return Result.success(Unit as T)
            }
            return runCatching { resp.body<Response<T>>() }.fold(
                onSuccess = { response ->
                    when (response.code) {
                        200 -> {
                            response.msg?.let { ToasterViewModel.showSuccess(it) }
                            @Suppress("UNCHECKED_CAST")
                            Result.success((if (T::class == Unit::class) Unit else response.data) as T)
                        }
                        401, 403 -> {
                            if (clearSession) GlobalViewModel.setBusy(true)
                            Result.failure(Exception("需要登录"))
                        }
                        9999 -> {
                            // Unlike runRequest, this path shows the busy warning only in
                            // production.
                            if (Environment.Type.PRODUCTION == Environment.Type.current) {
                                ToasterViewModel.showWarning("系统忙，请稍后再试")
                            }
                            Result.failure(Exception("请稍后再试"))
                        }
                        else -> {
                            val msg = response.msg ?: "接口调用失败"
                            ToasterViewModel.showWarning(msg)
                            Result.failure(Exception(msg))
                        }
                    }
                },
                onFailure = { error ->
                    HttpClientUtil.logger.e { "response = ${resp.bodyAsText()} , error = $error" }
                    Result.failure(HttpClientUtil.wrapException(error, "响应解析失败"))
                }
            )
        } else {
            // Statuses are compared by integer value, so 401 and 403 both reach the login branch.
            when (resp.status.value) {
                HttpStatusCode.Forbidden.value, HttpStatusCode.Unauthorized.value -> {
                    if (clearSession) GlobalViewModel.setBusy(true)
                    return Result.failure(Exception("需要登录"))
                }
                else -> {
                    val msg = "接口调用失败：${resp.status}"
                    ToasterViewModel.showWarning(msg)
                    return Result.failure(Exception(msg))
                }
            }
        }
    }
}
