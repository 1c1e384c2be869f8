/*
 * Sends one favorite mutation through ktor, with an optional JSON body, a per-request timeout and
 * an expected-account header, then maps the outcome to a Result. HTTP statuses other than 200 and
 * 204 fail at once. Otherwise the body is decoded as a Response envelope whose code selects
 * success, login-required, busy or generic failure, with toasts for messages shown to the user.
 * Auth failures set the global busy flag only when clearSessionOnAuthFail is true.
 */
package dzx.chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.FavoriteMutationResponse
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel as Toaster
import app.chan.client.util.HttpClientUtil
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope

/**
 * Sends a favorite mutation and unwraps the API response envelope.
 */
class FavoriteMutationRequest(
    private val httpClient: HttpClient,
    private val path: String,
    private val clearSessionOnAuthFail: Boolean,
    private val method: HttpMethod,
    private val payload: Any?,
    private val timeoutMillis: Long,
    private val expectedAccount: String,
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<FavoriteMutationResponse?> {
        val fullUrl = HttpClientUtil.resolveUrl(path)
        val resp = httpClient.request(fullUrl) {
            this.method = this@FavoriteMutationRequest.method
            timeout {
                requestTimeoutMillis = this@FavoriteMutationRequest.timeoutMillis
            }
            // Content type and body are set only when there is a payload, so bodiless methods send
            // neither.
            if (payload != null) {
                contentType(ContentType.Application.Json)
                setBody(payload)
            }
            header("X-Expected-Account", expectedAccount)
        }
        val httpStatus = resp.status.value

        if (httpStatus != 200 && httpStatus != HttpStatusCode.NoContent.value) {
            when (httpStatus) {
                // 401 and 403 fail without a toast; the busy flag is set only when the caller
                // asked for session clearing on auth failure.
                401, 403 -> {
                    return Result.failure(Exception("需要登录").also {
                        if (clearSessionOnAuthFail) {
                            GlobalViewModel.setBusy(true)
                        }
                    })
                }
                else -> {
                    // Any other non-success status is shown as a warning and returned as a failure
                    // carrying the status text.
                    return Result.failure(Exception("接口调用失败：${resp.status}").also {
                        Toaster.showWarning(it.message.orEmpty())
                    })
                }
            }
        }
        if (FavoriteMutationResponse::class == Unit::class && HttpClientUtil.isEmptyResponse(resp)) {
            return Result.success(Unit as FavoriteMutationResponse?)
        }

        // Decoding errors are captured instead of thrown, so they reach onFailure below, which
        // logs the raw body and wraps the error.
        val wrappedResult = runCatching<Response<FavoriteMutationResponse?>> { resp.body() }
        return wrappedResult.fold(
            onSuccess = { response ->
                when (response.code) {
                    // Envelope code 200 means success: a server message is toasted if present, and
                    // data, which may be null, is returned.
                    200 -> {
                        if (response.msg != null) {
                            Toaster.showSuccess(response.msg)
                        }
                        Result.success(response.data)
                    }
                    // The envelope can also report auth failure inside an HTTP 200, so it is
                    // handled the same way as the status check above.
                    401, 403 -> {
                        Result.failure(Exception("需要登录").also {
                            if (clearSessionOnAuthFail) {
                                GlobalViewModel.setBusy(true)
                            }
                        })
                    }
                    // 9999 always fails, but the warning toast appears only in the Dev
                    // environment.
                    9999 -> {
                        if (Environment.Dev == Environment.current) {
                            Toaster.showWarning("系统忙，请稍后再试")
                        }
                        Result.failure(Exception("请稍后再试"))
                    }
                    else -> {
                        // Unknown codes use the server message, or a generic text if it is
                        // missing, for both the toast and the exception.
                        val errMsg = response.msg ?: "接口调用失败"
                        Toaster.showWarning(errMsg)
                        Result.failure(Exception(errMsg))
                    }
                }
            },
            onFailure = { error ->
                HttpClientUtil.getLogger().e { "response = ${resp.bodyAsText()} , error = $error" }
                Result.failure(HttpClientUtil.toException(error, "响应解析失败"))
            },
        )
    }
}
