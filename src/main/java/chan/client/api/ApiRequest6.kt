/*
 * Sends one HTTP request built from the constructor values and turns the reply into a Result
 * carrying a WxLoginStatusResponse. It resolves the URL through HttpClientUtil and applies the
 * per-request timeout, plus a JSON body when one is given. It then checks the HTTP status before
 * decoding a Response wrapper whose code field decides success or failure. Messages and errors are
 * shown through ToasterViewModel, and a 401 or 403 at either level calls
 * GlobalViewModel.setBusy(true) when logoutOn401 is set.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import app.chan.client.util.HttpClientUtil
import dzx.chan.client.api.data.Response
import dzx.chan.client.api.data.WxLoginStatusResponse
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
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope

class ApiRequest6 constructor(
    private val client: HttpClient,
    private val url: String,
    private val logoutOn401:Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long,

) {
    suspend fun runSuspend(scope: CoroutineScope): Result<WxLoginStatusResponse?> {
        val httpClientUtil = HttpClientUtil
        val fullUrl = httpClientUtil.resolveUrl(url)
        val statement = client.prepareRequest {
            url(fullUrl)
            this.method = this@ApiRequest6.method
            timeout { requestTimeoutMillis = timeoutMs }
            // The JSON content type is set only alongside a body, so requests without a body carry
            // no content type.
            if (body != null) {
                contentType(ContentType.Application.Json)
                this.setBody(body)
            }
        }
        val response = statement.execute()
        val status = response.status.value
        // Only 200 and 204 pass this check; any other status fails before the body is read, e.g. a
        // 500 shows a warning containing the status text.
        if (status != HttpStatusCode.OK.value && status != HttpStatusCode.NoContent.value) {
            when (status) {
                // 401 and 403 return early, so they skip the generic warning toast below.
                HttpStatusCode.Unauthorized.value,
                HttpStatusCode.Forbidden.value ->{
                    if (logoutOn401){
                        GlobalViewModel.setBusy(true)
                    }
                    return Result.failure(Exception("需要登录"))
                }
            }
            val errorMsg = "接口调用失败：${response.status}"
            ToasterViewModel.showWarning(errorMsg)
            return Result.failure(Exception(errorMsg))
        }
        // 先尝试按标准 Response 包装类解析；当响应体错误时，输出原始内容
        if (WxLoginStatusResponse::class == Unit::class && httpClientUtil.isEmptyResponse(response)) {
            @Suppress("UNCHECKED_CAST")
            return Result.success(Unit as WxLoginStatusResponse)
        }
        // runCatching keeps decoding errors from throwing, so malformed JSON reaches the onFailure
        // branch instead.
        val parsed = runCatching {
            response.body<Response<WxLoginStatusResponse?>>()
        }
        return parsed.fold(onSuccess = { body ->
            when (body.code) {
                HttpStatusCode.OK.value -> {
                    if (body.msg != null) {
                        ToasterViewModel.showInfo(body.msg)
                    }
                    Result.success(body.data)
                }
                HttpStatusCode.Unauthorized.value,
                HttpStatusCode.Forbidden.value,-> {
                    if (logoutOn401){
                        GlobalViewModel.setBusy(true)
                    }
                    return Result.failure(Exception("需要登录"))
                }
                // Code 9999 shows a toast only in the development environment; elsewhere it fails
                // without any message.
                9999 -> {
                    if (Environment.DevelopmentEnvironment == Environment.current){
                        ToasterViewModel.showWarning("系统忙，请稍后再试")
                    }
                    Result.failure<WxLoginStatusResponse?>(Exception("请稍后再试"))
                }
                else -> {
                    // A null msg falls back to a fixed text, so the toast and the exception both
                    // carry a message.
                    val msg = body.msg ?: "接口调用失败"
                    ToasterViewModel.showWarning(msg)
                    Result.failure(Exception(msg))
                }
            }
        }, onFailure = { err ->
            val logger = httpClientUtil.getLogger()
            logger.e(tag = logger.tag) { "response = ${response.bodyAsText()} , error = $err" }
            Result.failure(httpClientUtil.toException(err, "响应解析失败"))
        })
    }
}
