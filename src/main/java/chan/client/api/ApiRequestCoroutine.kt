/*
 * Both functions send one JSON request through a Ktor client and unwrap the server's Response
 * envelope into a Kotlin Result, so callers get either data or a failure with a ready message.
 * Control passes two gates. The HTTP status is checked first, and only 200 and 204 go on. The
 * envelope's own code is checked next, and only 200 yields data. Both gates treat 401 and 403
 * alike, and most other failures raise a warning toast.
 */
package chan.client.api

import app.chan.client.Environment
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
import app.chan.client.GlobalViewModel
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpStatement

/**
 * Inline and reified so Resp survives to the Unit check and the generic body decode; a success
 * result can still hold null when the envelope's data is null.
 */
suspend inline fun <reified Resp : Any> runRequest(
    client: HttpClient,
    url: String,
    loginOnUnauthorized: Boolean,
    method: HttpMethod,
    body: Any?,
    timeoutMs: Long
): Result<Resp?> {
    val resolvedUrl = HttpClientUtil.resolveUrl(url)
    val response = client.request {
        this.url(resolvedUrl)
        this.method = method
        timeout {
            requestTimeoutMillis = timeoutMs
        }

        // A JSON content type is set only when there is a body, so bodiless calls send no
        // Content-Type from here.
        body?.let {
            contentType(ContentType.Application.Json)
            setBody(it)
        }
    }

    return when (response.status.value) {
        200, HttpStatusCode.NoContent.value -> {
            // Unit callers with an empty body succeed at once, since there is no envelope to
            // decode; a 204 for any other type still goes to the decoder.
            if (Resp::class == Unit::class && HttpClientUtil.isEmptyResponse(response)) {
                @Suppress("UNCHECKED_CAST")
                return Result.success(Unit as Resp)
            }

            runCatching { response.body<Response<Resp?>>() }
                .fold(
                    onSuccess = {
                        when (it.code) {
                            200 -> {
                                // A message on a successful envelope is shown as an info toast,
                                // whereas runInScope shows it as a success toast.
                                it.msg?.let {
                                    ToasterViewModel.showInfo(it)
                                }
                                Result.success(it.data)
                            }

                            401, HttpStatusCode.Forbidden.value -> {
                                // The busy flag is raised only when the caller opted in; either
                                // way the result is a login-required failure with no toast.
                                if (loginOnUnauthorized) {
                                    GlobalViewModel.setBusy(true)
                                }
                                Result.failure(Exception("需要登录"))
                            }
                            9999 -> {
                                // Code 9999 warns only in the Debug environment; elsewhere the
                                // caller gets the failure silently.
                                if (Environment.Debug == Environment.current) {
                                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                                }
                                Result.failure(Exception("请稍后再试"))
                            }
                            else -> {
                                val msg = it.msg ?: "接口调用失败"
                                ToasterViewModel.showWarning(msg)
                                Result.failure(Exception(msg))
                            }
                        }
                    },
                    onFailure = {
                        HttpClientUtil.logger.e {
                            "response = ${response.bodyAsText()} , error = ${it}"
                        }
                        Result.failure(
                            HttpClientUtil.toException(
                                it,
                                "响应解析失败"
                            )
                        )
                    }
                )
        }

        // HTTP-level 401/403 take the same path as envelope-level ones, so a caller sees one
        // failure whichever layer rejected it.
        401, HttpStatusCode.Forbidden.value -> {
            if (loginOnUnauthorized) {
                GlobalViewModel.setBusy(true)
            }
            Result.failure(Exception("需要登录"))
        }

        else -> {
            // The message embeds the whole status, so a 500 reply gives a warning ending in the
            // code and its description.
            val msg = "接口调用失败：${response.status}"
            ToasterViewModel.showWarning(msg)
            Result.failure(Exception(msg))
        }
    }
}

/**
 * 发送请求并统一拆包响应：HTTP 状态异常、鉴权失败、业务错误码和解析异常都会转换为失败结果。
 */
internal suspend inline fun <reified T : Any> runInScope(
    client: HttpClient,
    url: String,
    useAuth: Boolean,
    method: HttpMethod,
    body: Any?,
    timeoutMs: Long
): Result<T?> {
    val resolvedUrl = HttpClientUtil.resolveUrl(url)
    val requestBuilder = HttpRequestBuilder()
    requestBuilder.url(resolvedUrl)
    requestBuilder.method = method

    requestBuilder.timeout(TimeoutConfigurer(timeoutMs))

    if (body != null) {
        requestBuilder.contentType(ContentType.Application.Json)
        requestBuilder.setBody(body)
    }

    val httpStatement = HttpStatement(requestBuilder, client)
    val response = httpStatement.execute()

    // Success statuses fall through to the decode below; every other status returns early.
    when (response.status.value) {
        HttpStatusCode.OK.value,
        HttpStatusCode.NoContent.value
            -> Unit

        HttpStatusCode.Unauthorized.value,
        HttpStatusCode.Forbidden.value -> {
            if (useAuth) {
                GlobalViewModel.setBusy(true)
            }
            return Result.failure(Exception("需要登录"))
        }

        else -> {
            val message = "接口调用失败" + "：${response.status}"
            ToasterViewModel.showWarning(message)
            return Result.failure(Exception(message))
        }
    }

    // 期望 Unit 且响应体为空时直接视为成功，不再解析响应包
    if (T::class == Unit::class && HttpClientUtil.isEmptyResponse(response)) {
        @Suppress("UNCHECKED_CAST")
        return Result.success(Unit as T)
    }

    val responseResult = runCatching {
        response.body<Response<T?>>()
    }

    // On decode failure the raw body is logged before the error is converted, so getOrThrow below
    // only runs on a decoded envelope.
    responseResult.exceptionOrNull()?.let {
        val error = it
        HttpClientUtil.logger.e { "response = ${response.bodyAsText()} , error = $error" }
        return Result.failure(HttpClientUtil.toException(error, "响应解析失败"))
    }
    val result = responseResult.getOrThrow()
    when (result.code) {
        200 -> {
            result.msg?.let(ToasterViewModel::showSuccess)
            return Result.success(result.data)
        }


        // For example, HTTP 200 carrying envelope code 403 with useAuth false returns a
        // login-required failure and changes no global state.
        HttpStatusCode.Unauthorized.value,
        HttpStatusCode.Forbidden.value -> {
            if (useAuth) {
                GlobalViewModel.setBusy(true)
            }
            return Result.failure(Exception("需要登录"))
        }

        9999 -> {
            // Unlike runRequest, the 9999 warning here depends on DevelopmentEnvironment, not
            // Debug.
            if (Environment.DevelopmentEnvironment == Environment.current) {
                ToasterViewModel.showWarning("系统忙，请稍后再试")
            }
            return Result.failure(Exception("请稍后再试"))
        }

        else -> {
            val message = result.msg ?: "接口调用失败"
            ToasterViewModel.showWarning(message)
            return Result.failure(Exception(message))
        }
    }
}
