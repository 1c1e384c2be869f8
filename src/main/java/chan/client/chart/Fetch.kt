/*
 * Sends one authenticated HTTP request and turns the reply into a Result holding a nullable list
 * of Stored entries. The HTTP status is checked first. On 200 or 204 the body is parsed as a
 * Response envelope, and its own code decides between success, a login failure, a busy failure or
 * a general error. Messages and errors are shown as toasts through ToasterViewModel, and parse
 * failures are logged together with the raw body.
 */
package chan.client.chart

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.Response
import chan.client.chart.ChartConfigPresetRepository.Stored
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.headers
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the settings for a single request; each runSuspend call builds and sends a new request
 * from them.
 */
class Fetch(private val client: HttpClient, private val path: String, private val logoutOnUnauthorized: Boolean, private val method: HttpMethod, private val body: Any?, private val timeoutMs: Long, private val token: String) {
    suspend fun runSuspend(scope: CoroutineScope):Result<List<Stored>?>{
        // The stored path goes through HttpClientUtil.resolveUrl, and that result is the URL that
        // gets requested.
        val url = HttpClientUtil.resolveUrl(path)

        val response = client.request(url) {
            method = this@Fetch.method

            // Sets requestTimeoutMillis for this call alone.
            timeout { requestTimeoutMillis = timeoutMs }

            // When body is null, no Content-Type is set and no body is sent.
            if (this@Fetch.body != null) {
                contentType(ContentType.Application.Json)

                if(this@Fetch.body is OutgoingContent) {
                    setBody(this@Fetch.body)
                }
                else {
                    setBody(this@Fetch.body)
                }
            }

            headers {
                // Every call carries the token as a Bearer Authorization header.
                append(HttpHeaders.Authorization, "Bearer $token")
            }
        }

        val status = response.status.value

        return when (status) {
            HttpStatusCode.OK.value,HttpStatusCode.NoContent.value -> {
                if (List::class == Unit::class && HttpClientUtil.isEmptyResponse(response)) {
                    return Result.success(Unit as List<Stored>?)
                }

                val result = runCatching {
                    // The HTTP status only decides whether parsing happens; the envelope's code
                    // field then picks the outcome. For example, HTTP 200 with code 401 still
                    // returns a login failure.
                    response.body<Response<List<Stored>?>>()
                }
                result.fold(
                    onSuccess = {
                        when(it.code){
                            HttpStatusCode.OK.value -> {
                                // 成功响应，检查是否需要显示消息
                                if (it.msg != null) {
                                    ToasterViewModel.instance.showSuccess(it.msg)
                                }
                                // data may be null, which gives Result.success(null).
                                Result.success(it.data)
                            }
                            // Matches the HTTP-level 401/403 branch below, so an unauthorized
                            // result from either layer gives the same failure; setBusy(true) is
                            // called only when logoutOnUnauthorized is set.
                            HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                                if (logoutOnUnauthorized)
                                    GlobalViewModel.instance.setBusy(true)
                                Result.failure(Exception("需要登录"))
                            }
                            // 系统忙
                            9999 ->{
                                // The warning toast appears only in the development environment;
                                // elsewhere the failure is returned without a toast.
                                if(Environment.DevelopmentEnvironment == Environment.current)
                                    ToasterViewModel.instance.showWarning("系统忙，请稍后再试")
                                Result.failure(Exception("请稍后再试"))
                            }
                            else -> {
                                // A generic text is used when msg is null, and the same text is
                                // both toasted and used as the exception message.
                                val errorMsg = it.msg ?: "接口调用失败"
                                ToasterViewModel.instance.showWarning(errorMsg)
                                Result.failure(Exception(errorMsg))
                            }
                        }
                    },
                    onFailure = { e ->
                        val logger = HttpClientUtil.getLogger()
                        logger.e {
                            "response = ${response.bodyAsText()} , error = $e"
                        }
                        Result.failure(HttpClientUtil.toException(e, "响应解析失败"))
                    }
                )
            }

            HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                if (logoutOnUnauthorized)
                    GlobalViewModel.instance.setBusy(true)
                Result.failure(Exception("需要登录"))
            }

            else -> {
                // Any other status, such as 500, puts response.status into the message, which is
                // toasted and returned as a failure.
                val error = "接口调用失败：${response.status}"
                ToasterViewModel.instance.showWarning(error)
                Result.failure<List<Stored>?>(Exception(error))
            }
        }
    }
}
