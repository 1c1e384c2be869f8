package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import app.chan.client.util.HttpClientUtil
import dzx.chan.client.api.data.MemberPurchaseResponse
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineScope

/**
 * Runs one call and unwraps the server's Response envelope. Every outcome is returned as a Result;
 * nothing is thrown to the caller.
 */
internal class ApiRequest(
    private val client: HttpClient,
    private val url: String,
    private val clearSession: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long
) {

    /**
     * Succeeds only when the HTTP status is 200 or 204 and the envelope code is 200. Every other
     * path returns a failure.
     */
    suspend fun startRequest(scope: CoroutineScope): Result<MemberPurchaseResponse?> {
        val httpUtil = HttpClientUtil
        val resolvedUrl = httpUtil.resolveUrl(url)

        val response = HttpStatement(HttpRequestBuilder().apply {
            url(resolvedUrl)
            this.method = this@ApiRequest.method
            // Sets the limit for this request only, in place of the client-wide default.
            timeout(RequestTimeoutConfigurer(timeoutMs))
            // With a null body, no content type is sent.
            if (this@ApiRequest.body != null) {
                contentType(ContentType.Application.Json)
                when (this@ApiRequest.body) {
                    is OutgoingContent -> setBody(this@ApiRequest.body)
                    else -> {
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
        // A 204 is also parsed as an envelope, so an empty body ends in the parse-failure branch.
        if (statusCode == 200 || statusCode == HttpStatusCode.NoContent.value) {
            if (MemberPurchaseResponse::class == Unit::class && httpUtil.isEmptyResponse(response)) {
                return Result.success(Unit as MemberPurchaseResponse)
            }
            return runCatching {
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
                            Result.success(apiResponse.data)
                        }

                        // Handled the same way as an HTTP 401/403 below. setBusy only runs when
                        // the caller asked for clearSession.
                        401, 403 -> {
                            if (clearSession) {
                                GlobalViewModel.setBusy(busy = true)
                            }
                            Result.failure(Exception("需要登录"))
                        }

                        // The toast appears only in development mode. In other modes this failure
                        // shows nothing to the user.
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
            // Non-2xx statuses never reach envelope parsing.
            return when (statusCode) {
                HttpStatusCode.Unauthorized.value,
                HttpStatusCode.Forbidden.value -> {
                    if (clearSession) {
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
