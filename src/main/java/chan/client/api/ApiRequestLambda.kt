/*
 * Sends one HTTP request through Ktor and turns the reply into a Result, in two matching forms: a
 * top-level CoroutineScope extension that yields SecuritiesResponse, and a class holding the
 * request settings that yields MemberPurchaseResponse. Both check the transport status first, then
 * decode a Response envelope and check its own code, so a failure can come from either layer. A
 * login failure at either layer raises the global busy flag when the caller asks for it. Other
 * failures and server messages appear as toasts, and decode errors are logged with the raw body.
 */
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
import dzx.chan.client.api.data.MemberPurchaseResponse
import io.ktor.client.request.url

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
        // The timeout applies to this request only, and RequestTimeoutConfigurer copies
        // reqTimeoutMillis into requestTimeoutMillis.
        timeout(RequestTimeoutConfigurer(reqTimeoutMillis))
        // When data is null, neither a body nor a JSON content type is sent.
        data?.let {
            contentType(ContentType.Application.Json)
            setBody(it)
        }
    }
    val httpCode = response.status.value
    // Only 200 and 204 go on to body decoding; for example, a 500 shows a warning toast and
    // returns a failure whose message contains the status text.
    when (httpCode) {
        HttpStatusCode.OK.value, HttpStatusCode.NoContent.value -> {
            // success path
        }
        HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
            // The busy flag is raised only when wantsLoginRetry is true, but the login failure is
            // returned either way.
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
    // Decode errors are caught here instead of thrown, so that they can be logged together with
    // the raw body further down.
    val apiResult = runCatching {
        response.body<Response<SecuritiesResponse?>>()
    }

    val exception = apiResult.exceptionOrNull()
    if (exception == null) {
        val apiResp = apiResult.getOrThrow()
        // The envelope code is checked separately from the HTTP status, so a 200 transport reply
        // can still carry 401, 403, 9999 or any other failing code.
        when (apiResp.code) {
            HttpStatusCode.OK.value -> {
                // On success, the server's msg, if present, is shown as a success toast, and a
                // null data is still returned as success.
                apiResp.msg?.let { ToasterViewModel.showSuccess(it) }
                return Result.success(apiResp.data)
            }

            HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                if (wantsLoginRetry) GlobalViewModel.setBusy(true)
                return Result.failure(Exception("需要登录"))
            }

            9999 -> {
                // For code 9999, the warning toast appears only in the production environment,
                // while the failure is returned in every environment.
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
        // The raw reply text is logged next to the decode error, and toException then maps the
        // error using the fallback message.
        HttpClientUtil.getLogger()
                .e { "response = ${response.bodyAsText()} , error = $exception" }
        return Result.failure(HttpClientUtil.toException(apiResult.exceptionOrNull()!!, "响应解析失败"))
    }
}

/**
 * Holds the settings for one request so that it can be run later; runSuspend follows the same
 * steps as the top-level function.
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
            if (this@ApiRequestLambda.body != null) {
                contentType(ContentType.Application.Json)
                setBody(this@ApiRequestLambda.body)
            }
        }
        val statusCode = response.status.value
        // Any status other than 200 or 204 returns early: 401 and 403 give the login failure, and
        // every other status gives a toast plus a failure that carries the status.
        return if (statusCode != HttpStatusCode.OK.value && statusCode != HttpStatusCode.NoContent.value) {
            when (statusCode) {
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
            val data = runCatching { response.body<Response<MemberPurchaseResponse?>>() }
            // fold turns both a decoded envelope and a decode exception into a Result, so the
            // value of each branch below is what the method returns.
            data.fold(
                onSuccess = { apiResponse ->
                    when (apiResponse.code) {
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

                        9999 -> {
                            // The busy notice is only shown in the development environment
                            if (Environment.DevelopmentEnvironment == Environment.current) {
                                ToasterViewModel.showWarning("系统忙，请稍后再试")
                            }
                            Result.failure(Exception("请稍后再试"))
                        }

                        else -> {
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
