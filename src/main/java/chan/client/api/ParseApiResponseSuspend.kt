/*
 * Sends one HTTP request through the injected Ktor client and turns the reply into a Result
 * carrying the data of a Response envelope around UserConfigSnapshotResponse. The constructor
 * fixes the URL, method, body, timeout and auth flag, and run resolves the URL through
 * HttpClientUtil, executes, then branches first on the HTTP status and, for 200 or 204, on the
 * code inside the decoded envelope. Along several paths it also shows toasts through
 * ToasterViewModel or sets the GlobalViewModel busy flag.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import app.chan.client.util.HttpClientUtil
import dzx.chan.client.api.data.Response
import dzx.chan.client.api.data.UserConfigSnapshotResponse
import dzx.chan.client.userinfo.ToasterViewModel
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
import io.ktor.http.content.OutgoingContent
import io.ktor.http.contentType

class ParseApiResponseSuspend(
    private val httpClient: HttpClient,
    private val url: String,
    private val authRequired: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long
) {
    /**
     * Succeeds only when the HTTP status is 200 or 204 and the envelope code is 200, and the
     * success value may be null. Every other path returns a failure.
     */
    suspend fun run(): Result<UserConfigSnapshotResponse?> {
        val httpClientUtil = HttpClientUtil.instance
        val resolvedUrl = httpClientUtil.resolveUrl(url)
        val httpResponse = httpClient.prepareRequest {
            url(resolvedUrl)
            this.method = this@ParseApiResponseSuspend.method
            // The per-request timeout comes from timeoutMs through RequestTimeoutConfigurer.
            timeout(RequestTimeoutConfigurer(timeoutMs))
            // With a null body the request is sent with neither a JSON content type nor a body.
            if (this@ParseApiResponseSuspend.body != null) {
                contentType(ContentType.Application.Json)
                val requestBody = this@ParseApiResponseSuspend.body
                if (requestBody is OutgoingContent) {
                    setBody(requestBody)
                } else {
                    setBody(requestBody)
                }
            }
        }.execute()
        // Compares the plain numeric status, so both 200 and 204 reach envelope parsing.
        val httpStatusCode = httpResponse.status.value
        return when {
            httpStatusCode == 200 || httpStatusCode == HttpStatusCode.NoContent.value -> {
                // A Unit result needs no body to parse
                if (UserConfigSnapshotResponse::class == Unit::class && httpClientUtil.isEmptyBody(httpResponse)) {
                    Result.success(Unit as UserConfigSnapshotResponse)
                } else {
                    val response = runCatching {
                        httpResponse.body<Response<UserConfigSnapshotResponse?>>()
                    }.getOrElse { error ->
                        httpClientUtil.logger.e {
                            "response = ${httpResponse.bodyAsText()} , error = $error"
                        }
                        // A body that fails to decode is logged as raw text, and run returns here
                        // without reaching the envelope code switch.
                        return Result.failure(
                            httpClientUtil.toException(error, "响应解析失败")
                        )
                    }
                    // The envelope code is separate from the HTTP status, so a 200 reply can still
                    // carry 401 or 403 here.
                    when (response.code) {
                        200 -> {
                            // A success toast appears only when the envelope has a non-null msg.
                            response.msg?.let { message ->
                                ToasterViewModel.showSuccess(message)
                            }
                            Result.success(response.data)
                        }

                        9999 -> {
                            // The warning toast is shown only in the development environment.
                            // Elsewhere this failure produces no toast.
                            if (Environment.DevelopmentEnvironment == Environment.current) {
                                ToasterViewModel.showWarning("系统忙，请稍后再试")
                            }
                            Result.failure(Exception("请稍后再试"))
                        }

                        401, 403 -> {
                            // The busy flag is set only when authRequired is true, but the failure
                            // is returned either way.
                            if (authRequired) {
                                GlobalViewModel.instance.setBusy(true)
                            }
                            Result.failure(Exception("需要登录"))
                        }

                        else -> {
                            // When msg is null a fixed fallback text is used, and the same text is
                            // both toasted and used as the exception message.
                            val errorMsg = response.msg ?: "接口调用失败"
                            ToasterViewModel.showWarning(errorMsg)
                            Result.failure(Exception(errorMsg))
                        }
                    }
                }
            }

            // HTTP-level 401 or 403 is handled like the envelope case, without reading the body.
            httpStatusCode == 401 || httpStatusCode == 403 -> {
                if (authRequired) {
                    GlobalViewModel.instance.setBusy(true)
                }
                Result.failure(Exception("需要登录"))
            }

            else -> {
                // The status renders as its code and description, for example "404 Not Found".
                val errorMessage = "接口调用失败：${httpResponse.status}"
                ToasterViewModel.showWarning(errorMessage)
                Result.failure(Exception(errorMessage))
            }
        }
    }
}
