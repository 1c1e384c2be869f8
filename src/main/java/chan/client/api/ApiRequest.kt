/*
 * Sends one HTTP request built from the constructor's client, URL, method, optional JSON body and
 * timeout, and turns the outcome into a Kotlin Result. Both runSuspend and startRequest resolve
 * the URL through HttpClientUtil and execute the request. They branch first on the HTTP status,
 * then, for 200 or 204, on the code field of a Response envelope decoded from the body.
 * User-facing effects go through shared singletons: ToasterViewModel shows success or warning
 * messages, and GlobalViewModel.setBusy(true) runs on 401/403 when logoutOnUnauthorized is set.
 * runSuspend yields Unit, while startRequest returns the envelope's data typed as
 * MemberPurchaseResponse.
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
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope
import dzx.chan.client.api.data.MemberPurchaseResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf

/**
 * All settings are fixed at construction, and each call builds a fresh HttpRequestBuilder, so one
 * instance can be executed more than once.
 */
class ApiRequest(
    private val client: HttpClient,
    private val url: String,
    private val logoutOnUnauthorized: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long
) {
    @Suppress("UNCHECKED_CAST")
    suspend fun runSuspend(
        scope: CoroutineScope
    ): Result<Unit> {
        val realUrl = HttpClientUtil.resolveUrl(url)
        val reqBuilder = HttpRequestBuilder().apply {
            url(realUrl)
            this.method = this@ApiRequest.method
            timeout {
                requestTimeoutMillis = timeoutMs
            }
            // The JSON Content-Type is set only for a non-null body, so a null body sends neither
            // a content type nor a payload.
            this@ApiRequest.body?.let {
                contentType(ContentType.Application.Json)
                // 优先处理 OutgoingContent 类型的 body
                if (it is OutgoingContent) {
                    setBody(it)
                    // OutgoingContent is already encoded, so no bodyType is given, while any other
                    // value is tagged with Any's type info for the client to serialize.
                    bodyType = null
                } else {
                    setBody(it)
                    bodyType = typeInfo<Any>()
                }
            }
        }
        val response = client.request(reqBuilder)
        // 200 and 204 fall through to body handling. 401 and 403 return a failure without a toast.
        // Any other status, e.g. 500, shows a warning containing the status text and returns a
        // failure carrying the same message.
        when (response.status.value) {
            HttpStatusCode.OK.value,
            HttpStatusCode.NoContent.value -> Unit
            HttpStatusCode.Unauthorized.value,
            HttpStatusCode.Forbidden.value -> {
                if (logoutOnUnauthorized) {
                    GlobalViewModel.setBusy(true)
                }
                return Result.failure(Exception("需要登录"))
            }
            else -> {
                val message = "接口调用失败：${response.status}"
                ToasterViewModel.showWarning(message)
                return Result.failure(Exception(message))
            }
        }
        // A response that HttpClientUtil.isEmptyResponse judges empty ends here as success, before
        // any decoding, so it never reaches the parse-failure branch.
        if (HttpClientUtil.isEmptyResponse(response)) {
            return Result.success(Unit)
        }
        // Even under HTTP 200 the envelope's code decides the result: HTTP 200 with code 403 still
        // fails with the login message. If decoding throws, the raw body text is logged with the
        // error and the exception is wrapped by HttpClientUtil.toException, with no toast shown.
        return runCatching {
            response.body<Response<Unit?>>()
        }.fold(
            onSuccess = { result ->
                when (result.code) {
                    HttpStatusCode.OK.value -> {
                        // The success toast appears only when the server sent a msg, and a null
                        // msg still yields success.
                        if (result.msg != null) {
                            ToasterViewModel.showSuccess(result.msg!!)
                        }
                        Result.success(result.data) as Result<Unit>
                    }
                    HttpStatusCode.Unauthorized.value,
                    HttpStatusCode.Forbidden.value -> {
                        if (logoutOnUnauthorized) {
                            GlobalViewModel.setBusy(true)
                        }
                        Result.failure(Exception("需要登录"))
                    }
                    // Code 9999 shows a toast only in the development environment. Elsewhere it
                    // fails silently, and the exception text differs from the toast text.
                    9999 -> {
                        if (Environment.DevelopmentEnvironment == Environment.current) {
                            ToasterViewModel.showWarning("系统忙，请稍后再试")
                        }
                        Result.failure(Exception("请稍后再试"))
                    }
                    else -> {
                        // For unrecognized envelope codes the server's msg serves as both toast
                        // and exception text, with a generic text used when msg is null.
                        val message = result.msg ?: "接口调用失败"
                        ToasterViewModel.showWarning(message)
                        Result.failure(Exception(message))
                    }
                }
            },
            onFailure = {
                HttpClientUtil.getLogger().e { "response = ${response.bodyAsText()} , error = $it" }
                Result.failure(HttpClientUtil.toException(it, "响应解析失败"))
            }
        )
    }


    /**
     * Follows the same decision order as runSuspend, but checks the HTTP status in an if/else and
     * decodes with an explicit TypeInfo, so the envelope's data comes back as
     * MemberPurchaseResponse? instead of being dropped.
     */
    suspend fun startRequest(scope: CoroutineScope): Result<MemberPurchaseResponse?> {
        val httpUtil = HttpClientUtil
        val resolvedUrl = httpUtil.resolveUrl(url)

        val response = HttpStatement(HttpRequestBuilder().apply {
            url(resolvedUrl)
            this.method = this@ApiRequest.method
            timeout(RequestTimeoutConfigurer(timeoutMs))
            if (this@ApiRequest.body != null) {
                contentType(ContentType.Application.Json)
                when (this@ApiRequest.body) {
                    is OutgoingContent -> setBody(this@ApiRequest.body)
                    else -> {
                        // typeOf is wrapped in runCatching, so if reflection fails, kotlinType is
                        // null and only the class is passed to setBody.
                        val typeInfo = TypeInfo(
                            type = Any::class,
                            kotlinType = runCatching { typeOf<Any>() }.getOrNull()
                        )
                        setBody(this@ApiRequest.body, typeInfo)
                    }
                }
            }
        }, client).execute()

        val statusCode = response.status.value
        if (statusCode == 200 || statusCode == HttpStatusCode.NoContent.value) {
            if (MemberPurchaseResponse::class == Unit::class && httpUtil.isEmptyResponse(response)) {
                return Result.success(Unit as MemberPurchaseResponse)
            }
            return runCatching {
                // Passing the full generic type Response<MemberPurchaseResponse?> lets the
                // deserializer build data as that type rather than a raw map. bodyNullable permits
                // a null result, which then fails the cast and lands in onFailure.
                val typeInfo = TypeInfo(
                    type = Response::class,
                    kotlinType = runCatching { typeOf<Response<MemberPurchaseResponse?>>() }.getOrNull()
                )

                response.call.bodyNullable(typeInfo) as Response<MemberPurchaseResponse?>
            }.fold(
                onSuccess = { apiResponse ->
                    when (apiResponse.code) {
                        200 -> {
                            apiResponse.msg?.let(ToasterViewModel::showSuccess)
                            // A null data field still counts as success, so callers must handle a
                            // successful Result holding null.
                            Result.success(apiResponse.data)
                        }

                        // Handled the same way as an HTTP 401/403 below. setBusy only runs when
                        // the caller asked for logoutOnUnauthorized.
                        401, 403 -> {
                            if (logoutOnUnauthorized) {
                                GlobalViewModel.setBusy(busy = true)
                            }
                            Result.failure(Exception("需要登录"))
                        }

                        9999 -> {
                            if (Environment.Mode.DevelopmentEnvironment == Environment.Mode.current) {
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
                onFailure = {
                    httpUtil.logger.e { "response = ${response.bodyAsText()} , error = $it" }
                    Result.failure(httpUtil.toException(it, "响应解析失败"))
                }
            )
        } else {
            // The HTTP-level error handling matches runSuspend: 401/403 fail without a toast, and
            // any other status warns with the status text.
            return when (statusCode) {
                HttpStatusCode.Unauthorized.value,
                HttpStatusCode.Forbidden.value -> {
                    if (logoutOnUnauthorized) {
                        GlobalViewModel.setBusy(busy = true)
                    }
                    Result.failure(Exception("需要登录"))
                }

                else -> {
                    val message = "接口调用失败：${response.status}"
                    ToasterViewModel.showWarning(message)
                    Result.failure(Exception(message))
                }
            }
        }
    }
}
