package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.Response
import dzx.chan.client.api.data.SecuritiesResponse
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

internal suspend fun CoroutineScope.runSuspend(
        client: HttpClient,
        url: String,
        wantsLoginRetry: Boolean,
        method: HttpMethod,
        data: Any?,
        reqTimeoutMillis: Long
): Result<SecuritiesResponse?> {
    val fullUrl = HttpClientUtil.resolveUrl(url)

    val response = client.request(fullUrl) {
        this.method = method
        timeout(RequestTimeoutConfigurer(reqTimeoutMillis))
        // Only requests with non-null data get a body and a JSON content type.
        data?.let {
            contentType(ContentType.Application.Json)
            setBody(it)
        }
    }
    val httpCode = response.status.value
    // The HTTP status is checked before the body is read, and only 200 and 204 go on to parsing.
    when (httpCode) {
        HttpStatusCode.OK.value, HttpStatusCode.NoContent.value -> {
            // success path
        }
        HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
            // 401 and 403 both mean login is needed, and the busy flag is raised only if the
            // caller asked for a login retry.
            if (wantsLoginRetry) GlobalViewModel.setBusy(true)
            return Result.failure(Exception("需要登录"))
        }
        else -> {
            val msg = "接口调用失败：${response.status}"
            ToasterViewModel.showWarning(msg)
            return Result.failure(Exception(msg))
        }
    }

    // Unit 类型且空响应：无需读取/解析 body
    if (SecuritiesResponse::class == Unit::class && HttpClientUtil.isEmptyResponse(response)) {
        return Result.success(Unit as SecuritiesResponse)
    }
    // A parse failure is caught here, and the raw body is logged below before it is returned as a
    // failure.
    val apiResult = runCatching {
        response.body<Response<SecuritiesResponse?>>()
    }

    val exception = apiResult.exceptionOrNull()
    if (exception == null) {
        val apiResp = apiResult.getOrThrow()
        // The envelope code is checked separately, because an HTTP 200 can still carry an error
        // code.
        when (apiResp.code) {
            HttpStatusCode.OK.value -> {
                apiResp.msg?.let { ToasterViewModel.showSuccess(it) }
                return Result.success(apiResp.data)
            }

            HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                if (wantsLoginRetry) GlobalViewModel.setBusy(true)
                return Result.failure(Exception("需要登录"))
            }

            9999 -> {
                // The warning is shown only in production.
                if (Environment.PRODUCTION == Environment.current) ToasterViewModel.showWarning("系统忙，请稍后再试")
                return Result.failure(Exception("请稍后再试"))
            }

            else -> {
                val msg = apiResp.msg ?: "接口调用失败"
                ToasterViewModel.showWarning(msg)
                return Result.failure(Exception(msg))
            }
        }
    } else {
        HttpClientUtil.getLogger()
                .e { "response = ${response.bodyAsText()} , error = $exception" }
        return Result.failure(HttpClientUtil.toException(apiResult.exceptionOrNull()!!, "响应解析失败"))
    }
}
