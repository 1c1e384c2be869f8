package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.MemberPurchaseResponse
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
 * Sends one request and maps the HTTP status and the Response envelope to a Result; every
 * non-success path returns a failure rather than throwing.
 */
internal class ApiRequestLambda(
    private val client: HttpClient,
    private val url: String,
    private val authRequired: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long
) {
    suspend fun runSuspend(scope: CoroutineScope): Result<MemberPurchaseResponse?> {
        val resolvedUrl = HttpClientUtil.instance.resolveUrl(url)
        val response = client.request {
            url(resolvedUrl)
            method = this@ApiRequestLambda.method
            timeout(TimeoutConfigLambda(timeoutMs))
            // Content type and body are set only for a non-null body, so a null body sends no JSON
            // header.
            if (this@ApiRequestLambda.body != null) {
                contentType(ContentType.Application.Json)
                setBody(this@ApiRequestLambda.body)
            }
        }
        val statusCode = response.status.value
        // Both 200 and 204 pass this check; any other status fails before the body is read.
        return if (statusCode != HttpStatusCode.OK.value && statusCode != HttpStatusCode.NoContent.value) {
            when (statusCode) {
                // HTTP 401 and 403 fail without a warning toast; the busy flag is set only when
                // the call needs auth.
                HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                    if (authRequired) {
                        GlobalViewModel.instance.setBusy(true)
                    }
                    Result.failure(Exception("需要登录"))
                }

                else -> {
                    val message = "接口调用失败：${response.status}"
                    ToasterViewModel.showWarning(message)
                    Result.failure(Exception(message))
                }
            }
        } else if (MemberPurchaseResponse::class == Unit::class && HttpClientUtil.instance.isEmptyResponse(response)) {
            // An empty body is accepted as success when no payload type is expected
            Result.success(Unit as MemberPurchaseResponse)
        } else {
            // runCatching turns a body that doesn't parse as the envelope into a failure, logged
            // with the raw text.
            val data = runCatching { response.body<Response<MemberPurchaseResponse?>>() }
            data.fold(
                onSuccess = { apiResponse ->
                    when (apiResponse.code) {
                        // The envelope code is checked apart from the HTTP status, so an HTTP 200
                        // can still fail here. Success may carry null data.
                        HttpStatusCode.OK.value -> {
                            apiResponse.msg?.let { ToasterViewModel.showSuccess(it) }
                            Result.success(apiResponse.data)
                        }

                        HttpStatusCode.Forbidden.value, HttpStatusCode.Unauthorized.value -> {
                            if (authRequired) {
                                GlobalViewModel.instance.setBusy(true)
                            }
                            Result.failure(Exception("需要登录"))
                        }

                        // Code 9999 always fails; only the toast depends on the environment.
                        9999 -> {
                            // The busy notice is only shown in the development environment
                            if (Environment.DevelopmentEnvironment == Environment.current) {
                                ToasterViewModel.showWarning("系统忙，请稍后再试")
                            }
                            Result.failure(Exception("请稍后再试"))
                        }

                        else -> {
                            // Falls back to a fixed message when msg is null.
                            val message = apiResponse.msg ?: "接口调用失败"
                            ToasterViewModel.showWarning(message)
                            Result.failure(Exception(message))
                        }
                    }
                },
                onFailure = { throwable ->
                    HttpClientUtil.instance.logger.e {
                        "response = ${response.bodyAsText()} , error = $throwable"
                    }
                    Result.failure(HttpClientUtil.instance.toException(throwable, "响应解析失败"))
                }
            )
        }
    }
}
