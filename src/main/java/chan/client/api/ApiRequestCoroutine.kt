package chan.client.api

import app.chan.client.AuthState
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

/**
 * Inline and reified so Resp is known at runtime for the Unit check and the envelope type;
 * exceptions from the request itself are not wrapped in a Result.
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

        // A null body sends no payload and no JSON content type.
        body?.let {
            contentType(ContentType.Application.Json)
            setBody(it)
        }
    }

    return when (response.status.value) {
        // HTTP success only means the envelope arrived; its own code decides the result.
        200, HttpStatusCode.NoContent.value -> {
            // Skips envelope parsing when the caller expects Unit and the body is empty.
            if (Resp::class == Unit::class && HttpClientUtil.isEmptyResponse(response)) {
                @Suppress("UNCHECKED_CAST")
                return Result.success(Unit as Resp)
            }

            runCatching { response.body<Response<Resp?>>() }
                .fold(
                    onSuccess = {
                        when (it.code) {
                            200 -> {
                                it.msg?.let {
                                    ToasterViewModel.showInfo(it)
                                }
                                // Data can be null even on success, hence Result<Resp?>.
                                Result.success(it.data)
                            }

                            // Envelope-level 401/403 is handled like the HTTP-level case below.
                            401, HttpStatusCode.Forbidden.value -> {
                                if (loginOnUnauthorized) {
                                    AuthState.setLoginRequired(true)
                                }
                                Result.failure(Exception("需要登录"))
                            }
                            9999 -> {
                                // Outside Debug this code fails without a toast.
                                if (Environment.Debug == Environment.current) {
                                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                                }
                                Result.failure(Exception("请稍后再试"))
                            }
                            else -> {
                                // The same text is toasted and carried by the exception.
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

        401, HttpStatusCode.Forbidden.value -> {
            if (loginOnUnauthorized) {
                AuthState.setLoginRequired(true)
            }
            Result.failure(Exception("需要登录"))
        }

        else -> {
            val msg = "接口调用失败：${response.status}"
            ToasterViewModel.showWarning(msg)
            Result.failure(Exception(msg))
        }
    }
}
