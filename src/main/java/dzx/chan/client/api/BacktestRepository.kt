/*
 * Performs one HTTP call for a backtest record detail and turns every outcome into a Kotlin
 * Result. RecordDetailFetch holds the client, URL, method, optional body and timeout. Its
 * invokeAsync sends the request with a per-request timeout built by RequestTimeoutConfigurer,
 * checks the HTTP status, then decodes a Response envelope and branches on its code. Failures
 * either show a warning toast or, for auth codes, set the global busy flag when notifyOnAuthFail
 * is true.
 */
package dzx.chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.timeout
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.content.OutgoingContent
import chan.client.api.BacktestRepository.BacktestRecordDetailResponse
import kotlinx.coroutines.CoroutineScope

class BacktestRepository {

    /**
     * Wraps a fixed millisecond value in the function shape that Ktor's timeout block takes, and
     * sets only the request timeout.
     */
    class RequestTimeoutConfigurer(private val timeoutMs: Long) :
        (HttpTimeoutConfig) -> Unit {

        override fun invoke(config: HttpTimeoutConfig) {
            config.requestTimeoutMillis = timeoutMs
        }
    }

    class RecordDetailFetch internal constructor(
        private val client: HttpClient,
        private val url: String,
        private val notifyOnAuthFail: Boolean,
        private val method: HttpMethod,
        private val body: Any?,
        private val timeoutMs: Long
    ) {

        internal suspend fun invokeAsync(
            scope: CoroutineScope
        ): Result<BacktestRecordDetailResponse?> {
            val httpResponse =
                client.request(HttpClientUtil.instance.resolveUrl(url)) {
                    this.method = this@RecordDetailFetch.method
                    timeout(
                        RequestTimeoutConfigurer(timeoutMs)
                    )
                    // A body is attached, with a JSON content type, only when one was given, so a
                    // null body sends neither content nor a content type.
                    this@RecordDetailFetch.body?.let {
                        contentType(ContentType.Application.Json)
                        if (it is OutgoingContent) {
                            setBody(it)
                        } else {
                            setBody(it)
                        }
                    }
                }
            val status = httpResponse.status.value
            // Status 200 and 204 fall through to body decoding. Status 401 and 403 fail with a
            // login-required message. Any other status shows a toast naming the status and fails
            // without reading the body.
            if (status == HttpStatusCode.OK.value ||
                status == HttpStatusCode.NoContent.value
            ) {
                /* no-op */
            } else if (status == HttpStatusCode.Unauthorized.value ||
                status == HttpStatusCode.Forbidden.value
            ) {
                // notifyOnAuthFail only decides whether the global busy flag is set; the failure
                // is returned either way.
                if (notifyOnAuthFail) {
                    GlobalViewModel.instance.setBusy(true)
                }
                return Result.failure(Exception("需要登录"))
            } else {
                val msg = "接口调用失败：" + httpResponse.status
                ToasterViewModel.showWarning(message = msg)
                return Result.failure(Exception(msg))
            }

            // A Unit result may come back with an empty body
            if (BacktestRecordDetailResponse::class == Unit::class &&
                HttpClientUtil.instance.isEmptyResponse(httpResponse)
            ) {
                @Suppress("UNCHECKED_CAST")
                return Result.success(Unit as BacktestRecordDetailResponse?)
            }
            // runCatching turns a malformed or mismatched body into a failure instead of a thrown
            // exception. The raw text is logged, and the error is converted by toException with a
            // parse-failure message.
            val parsed = runCatching { httpResponse.body<Response<BacktestRecordDetailResponse?>>() }
            val throwable = parsed.exceptionOrNull()
            if (throwable != null) {
                HttpClientUtil.instance.logger.e {
                    "response = ${httpResponse.bodyAsText()} , error = $throwable"
                }
                return Result.failure(HttpClientUtil.instance.toException(throwable, "响应解析失败"))
            }
            val responseModel = parsed.getOrThrow()

            // The envelope code is checked apart from the HTTP status, so a response with HTTP 200
            // can still fail here with code 401, 9999 or any other non-200 code.
            when (responseModel.code) {
                200 -> {
                    // A server message, when present, is shown as a success toast; data may still
                    // be null on success.
                    responseModel.msg
                        ?.let { ToasterViewModel.showSuccess(message = responseModel.msg) }
                    return Result.success(responseModel.data)
                }

                401,
                403 -> {
                    if (notifyOnAuthFail) {
                        GlobalViewModel.instance.setBusy(true)
                    }
                    return Result.failure(
                        Exception("需要登录")
                    )
                }

                // Code 9999 shows a toast only in the development environment; elsewhere it fails
                // with a retry message and no toast.
                9999 -> {
                    if (Environment.DevelopmentEnvironment == Environment.current) {
                        ToasterViewModel.showWarning(message = "系统忙，请稍后再试")
                    }
                    return Result.failure(
                        Exception("请稍后再试")
                    )
                }

                else -> {
                    // For any other code, the server message is used for both the toast and the
                    // exception, falling back to a generic text when msg is null.
                    val msg = responseModel.msg
                        ?: "接口调用失败"
                    ToasterViewModel.showWarning(message = msg)
                    return Result.failure(Exception(msg))
                }
            }
        }
    }
}
