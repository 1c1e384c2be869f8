/*
 * Sends one HTTP request through a Ktor client and turns the outcome into a Result holding an
 * optional Long. runSuspend passes the stored URL to requestWithNoContentOrResponse, which
 * resolves it, builds the statement in createCall, executes it and branches on the HTTP status.
 * Statuses 200 and 204 go to parseResponse, which decodes a Response wrapper and branches again on
 * that wrapper's own code field. Auth failures at either level may flag GlobalViewModel as busy,
 * and other failures show a warning through ToasterViewModel before returning a failed Result.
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
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope

/**
 * Holds one request's settings: body is sent as JSON only when it is non-null, and
 * logoutOnAuthFailure decides whether 401 or 403 results set GlobalViewModel busy.
 */
internal class ApiRequestCoroutine3(
    private val client: HttpClient,
    private val url: String,
    private val logoutOnAuthFailure: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMillis: Long,
) {

    /**
     * Status-based and API-level failures come back as Result.failure, but exceptions thrown by
     * execute itself are not caught on this path and reach the caller.
     */
    suspend fun runSuspend(scope: CoroutineScope): Result<Long?> {
        return requestWithNoContentOrResponse(requestUrl = url)
    }

    private suspend fun requestWithNoContentOrResponse(
        requestUrl: String,
    ): Result<Long?> {
        val rawResponse = createCall(HttpClientUtil.resolveUrl(requestUrl)).execute()
        // Only 200 and 204 reach parsing; a 201, for example, falls to the else branch and is
        // reported as a failure with its status text.
        return when (rawResponse.status.value) {
            200,
            HttpStatusCode.NoContent.value,
                -> parseResponse(rawResponse)

            // Both 401 and 403 give the same failure with a fixed message, and unlike other error
            // statuses no toast is shown for them.
            HttpStatusCode.Unauthorized.value,
            HttpStatusCode.Forbidden.value,
                -> {
                if (logoutOnAuthFailure) {
                    GlobalViewModel.setBusy(true)
                }
                Result.failure(Exception("需要登录"))
            }

            else -> {
                val message = "接口调用失败：${rawResponse.status}"
                ToasterViewModel.showWarning(message)
                Result.failure(Exception(message))
            }
        }
    }

    private suspend fun createCall(
        requestUrl: String,
    ): HttpStatement {
        return client.prepareRequest {
            url(requestUrl)
            this.method = this@ApiRequestCoroutine3.method
            timeout(TimeoutConfigurer(timeoutMillis))
            // Without a body no Content-Type header is set, so body-less calls send no JSON
            // header.
            body?.let { requestBody ->
                contentType(ContentType.Application.Json)
                setBody(requestBody)
            }
        }
    }

    private suspend fun parseResponse(
        rawResponse: HttpResponse,
    ): Result<Long?> {
        if (Long::class == Unit::class && HttpClientUtil.isEmptyResponse(rawResponse)) {
            return Result.success(Unit as Long?)
        }
        // Decoding errors are caught here, so a malformed body becomes a failed Result instead of
        // an exception.
        return runCatching {
            rawResponse.body<Response<Long?>>()
        }.fold(
            onSuccess = { response ->
                when (response.code) {
                    // The wrapper's code can differ from the HTTP status: an HTTP 200 reply
                    // carrying code 401 still ends in the auth failure branch below.
                    200 -> {
                        // A non-null msg on success is shown as a toast, and a null data field
                        // gives a success holding null.
                        response.msg?.let { ToasterViewModel.showSuccess(it) }
                        Result.success(response.data)
                    }

                    HttpStatusCode.Unauthorized.value,
                    HttpStatusCode.Forbidden.value,
                        -> {
                        if (logoutOnAuthFailure) {
                            GlobalViewModel.setBusy(true)
                        }
                        Result.failure(Exception("需要登录"))
                    }

                    // Code 9999 warns the user only in the development environment; elsewhere it
                    // fails without a toast.
                    9999 -> {
                        if (Environment.DevelopmentEnvironment == Environment.current) {
                            ToasterViewModel.showWarning("系统忙，请稍后再试")
                        }
                        Result.failure(Exception("请稍后再试"))
                    }

                    else -> {
                        // Falls back to a fixed message when the server sends none, and the same
                        // text is both shown and carried by the exception.
                        val errorMsg = response.msg ?: "接口调用失败"
                        ToasterViewModel.showWarning(errorMsg)
                        Result.failure(Exception(errorMsg))
                    }
                }
            },
            onFailure = { error ->
                // The response body is only read when error logging is enabled
                HttpClientUtil.logger.e { "response = ${rawResponse.bodyAsText()} , error = $error" }
                Result.failure(HttpClientUtil.toException(error, "响应解析失败"))
            },
        )
    }

}
