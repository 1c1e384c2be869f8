/*
 * Sends one authenticated HTTP request as a callable suspend value and turns the reply into a
 * Result. Each request carries a bearer token and a per-call timeout, and carries a JSON body only
 * when one is given. A 200 or 204 status with an empty body succeeds at once. Otherwise the body
 * is parsed as a Response envelope whose code selects success, login required, busy or a generic
 * failure. HTTP 401/403 and all other statuses are handled without reading the body.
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
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope

class ApiRequestLambda5(
    private val client: HttpClient,
    private val path: String,
    private val logoutOnAuthFail: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long,
    private val token: String,
) : suspend (CoroutineScope) -> Result<Unit?> {
    override suspend fun invoke(scope: CoroutineScope): Result<Unit?> {
        val response = client.request(HttpClientUtil.buildUrl(path)) {
            method = this@ApiRequestLambda5.method
            timeout {
                requestTimeoutMillis = timeoutMs
            }
            // The JSON content type is set only alongside a body, so bodiless requests send no
            // Content-Type header.
            if (this@ApiRequestLambda5.body != null) {
                contentType(ContentType.Application.Json)
                setBody(this@ApiRequestLambda5.body)
            }
            headers.append("Authorization", "Bearer $token")
        }
        val status = response.status.value
        // A 204 normally has an empty body, so it takes the first branch and yields
        // Result.success(Unit).
        return if (status == 200 || status == HttpStatusCode.NoContent.value) {
            if (HttpClientUtil.isEmptyResponse(response)) {
                Result.success(Unit)
            } else {
                // runCatching turns a malformed or mismatched body into a failure that the
                // onFailure branch logs and wraps, instead of throwing out of invoke.
                val parsed = runCatching { response.call.body<Response<Unit?>>() }
                parsed.fold(
                    onSuccess = { data ->
                        when (data.code) {
                            200 -> {
                                // A null msg shows no toast, but the call still succeeds with the
                                // envelope's data.
                                data.msg?.let { msg ->
                                    ToasterViewModel.showSuccess(msg)
                                }
                                Result.success(data.data)
                            }

                            // An envelope code of 401 or 403 is handled the same way as an HTTP
                            // 401/403 status.
                            401, 403 -> {
                                if (logoutOnAuthFail) {
                                    GlobalViewModel.setBusy(busy = true)
                                }
                                Result.failure(Exception("需要登录"))
                            }

                            // The warning toast appears only in the development environment, but
                            // the failure is returned in every environment.
                            9999 -> {
                                if (Environment.DevelopmentEnvironment == Environment.current) {
                                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                                }
                                Result.failure(Exception("请稍后再试"))
                            }

                            else -> {
                                // The same text is both toasted and used as the exception message.
                                val msg = data.msg ?: "接口调用失败"
                                ToasterViewModel.showWarning(msg)
                                Result.failure(Exception(msg))
                            }
                        }
                    },
                    onFailure = { error ->
                        val logger = HttpClientUtil.getLogger()
                        // The body is only read when error logging is enabled
                        logger.e {
                            "response = ${response.bodyAsText()} , error = $error"
                        }
                        Result.failure(HttpClientUtil.toException(error, "响应解析失败"))
                    }
                )
            }
        } else if (status == 401 || status == 403) {
            if (logoutOnAuthFail) {
                GlobalViewModel.setBusy(busy = true)
            }
            Result.failure(Exception("需要登录"))
        } else {
            // The status renders as its code and description, for example "500 Internal Server
            // Error".
            ToasterViewModel.showWarning("接口调用失败：${response.status}")
            Result.failure(Exception("接口调用失败：${response.status}"))
        }
    }
}
