/*
 * Sends one authenticated HTTP call for the list of stored monitor plans and turns the outcome
 * into a Result. The HTTP status is checked first. Only 200 and 204 go on to parse the body as a
 * Response wrapper, whose own code field is then checked a second time. Both checks treat 401 and
 * 403 alike. Other failures show a warning toast and carry the message in the failure. Each invoke
 * builds and runs a new request from the constructor values.
 */
package app.chan.client.monitor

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
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

/**
 * clearAuthOnFailure only decides whether 401 or 403 outcomes also call GlobalViewModel
 * setBusy(true).
 */
class StoredPlansRequest(

    private val httpClient: HttpClient,

    private val url: String,

    private val clearAuthOnFailure: Boolean,

    private val method: HttpMethod,

    private val payload: Any?,

    private val timeoutMs: Long,

    private val token: String?
) {
    suspend operator fun invoke(): Result<List<MonitorRepository.StoredPlan>?> {
        val httpResp = httpClient.prepareRequest {
            // 请求路径
            url(HttpClientUtil.instance.resolveUrl(this@StoredPlansRequest.url))
            // 请求方法
            method = this@StoredPlansRequest.method

            // 请求超时（毫秒）
            timeout { requestTimeoutMillis = timeoutMs }

            // Only a non-null payload sets a JSON content type and body, so calls without a
            // payload send no body.
            if (payload != null) {
                contentType(ContentType.Application.Json)
                setBody(payload)
            }

            // A null token still sends the header, as "Bearer " with nothing after it.
            headers.append("Authorization", "Bearer ${token ?: ""}")
        }.execute()

        // HTTP状态码
        val statusCode = httpResp.status
        // Any status other than 200, 204, 401 and 403 fails here with the status text in the
        // message, e.g. "接口调用失败：500 Internal Server Error".
        when (statusCode) {
            // 成功
            HttpStatusCode.OK, HttpStatusCode.NoContent -> {}
            // 失败
            HttpStatusCode.Unauthorized, HttpStatusCode.Forbidden -> {
                // 需要登录
                if (clearAuthOnFailure) {
                    GlobalViewModel.instance.setBusy(true)
                }
                return Result.failure(Exception("需要登录"))
            }

            else -> {
                val msg = "接口调用失败：${statusCode.toString()}"
                ToasterViewModel.showWarning(msg)
                return Result.failure(Exception(msg))
            }
        }

        // 空body
        if (List::class == Unit::class && HttpClientUtil.instance.isEmptyResponse(httpResp)) {
            return Result.success(Unit as List<MonitorRepository.StoredPlan>?)
        }

        // 尝试解析Body
        val response = runCatching {
            // 解析为标准 Response<T>
            httpResp.body<Response<List<MonitorRepository.StoredPlan>?>>()
        }.getOrElse { error ->
            HttpClientUtil.instance.logger.e { "response = ${httpResp.bodyAsText()} , error = $error" }
            // A body that cannot be decoded is logged with its raw text and returned as a failure
            // instead of throwing.
            return Result.failure(HttpClientUtil.instance.toException(error, "响应解析失败"))
        }

        // The wrapper code is compared with HTTP status values, so the body can still report
        // failure after a 200 or 204 transport status.
        return when (response.code) {
            HttpStatusCode.OK.value -> {
                // success( data )
                response.msg?.let { ToasterViewModel.showSuccess(response.msg) }
                // Success may carry null data, and a non-null msg is first shown as a success
                // toast.
                Result.success(response.data)
            }

            HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                // 需要登录
                if (clearAuthOnFailure) {
                    GlobalViewModel.instance.setBusy(true)
                }
                Result.failure(Exception("需要登录"))
            }

            // 系统忙
            9999 -> {
                // 开发模式
                if (Environment.DevelopmentEnvironment == Environment.current) {
                    // The toast appears only in the development environment, but the failure is
                    // returned either way.
                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                }
                Result.failure(Exception("请稍后再试"))
            }

            else -> {
                // Unknown codes use the server msg for both the toast and the failure, falling
                // back to a generic text.
                val msg = response.msg ?: "接口调用失败"
                ToasterViewModel.showWarning(msg)
                Result.failure(Exception(msg))
            }
        }
    }
}
