/*
 * Sends one HTTP request and turns the reply into a Result holding a MemberPurchasePreview or an
 * error. The request is built from the constructor values, and the reply is first sorted by its
 * HTTP status. Only a 200 or 204 reply is read as a JSON Response envelope, and that envelope's
 * own code then decides the outcome. Along the way it shows toasts through ToasterViewModel and,
 * for login failures on calls that need login, sets GlobalViewModel's busy flag.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.MemberPurchasePreview
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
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

@Suppress("unused")
class ApiCallLambda2(
    private val client: HttpClient,
    private val url: String,
    private val requireLogin: Boolean,
    private val method :HttpMethod,
    private val body :Any?,
    private val timeout :Long,
) {
    suspend fun runRequest(scope: CoroutineScope): Result<MemberPurchasePreview?> {
        // The stored url is passed through HttpClientUtil.resolveUrl, and the request uses only
        // the resolved form.
        val finalUrl = HttpClientUtil.instance.resolveUrl(url)

        val requestBuilder = HttpRequestBuilder().apply {
            this.url(finalUrl)
            this.method = this@ApiCallLambda2.method
            // This timeout applies to this request alone and limits the whole exchange to the
            // given number of milliseconds.
            timeout {
                requestTimeoutMillis = this@ApiCallLambda2.timeout
            }
            // A null body means no body and no content type are set, so the JSON header only goes
            // out with a payload.
            if (this@ApiCallLambda2.body != null) {
                contentType(ContentType.Application.Json)
                when (this@ApiCallLambda2.body) {
                    is OutgoingContent -> {
                        setBody(this@ApiCallLambda2.body)
                        // OutgoingContent is already in its final form, so setting bodyType to
                        // null makes Ktor send it as it is.
                        bodyType = null
                    }

                    else -> {
                        setBody(this@ApiCallLambda2.body)
                        // Any other body goes to content negotiation with Any as its declared
                        // type.
                        bodyType = TypeInfo(
                            type = Any::class,
                            kotlinType = typeOf<Any>(),
                        )
                    }
                }
            }
        }

        val response = HttpStatement(requestBuilder, client).execute()

        // Only a 200 or 204 status reaches the envelope parsing below; every other status fails
        // without its body being read.
        return when (response.status.value) {
            HttpStatusCode.OK.value, HttpStatusCode.NoContent.value -> {
                // A Unit result is accepted without a body
                if (MemberPurchasePreview::class == Unit::class && HttpClientUtil.instance.isEmptyResponse(response)) {
                    @Suppress("UNCHECKED_CAST")
                    return Result.success(Unit as MemberPurchasePreview)
                }

                // The full generic type is passed so the deserializer can build a
                // Response<MemberPurchasePreview?> rather than a raw Response.
                val typeInfo = TypeInfo(
                    type = Response::class,
                    kotlinType = typeOf<Response<MemberPurchasePreview?>>(),
                )
                @Suppress("UNCHECKED_CAST")
                val parsed = runCatching { response.call.bodyNullable(typeInfo) as Response<MemberPurchasePreview?> }
                parsed.fold(
                    onSuccess = { apiResponse ->
                        when (apiResponse.code) {
                            HttpStatusCode.OK.value -> {
                                // A msg is shown only when present, and a null data field still
                                // counts as success.
                                apiResponse.msg?.let(ToasterViewModel::showSuccess)
                                Result.success(apiResponse.data)
                            }
                            HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                                // The busy flag is raised only for calls that need login, but the
                                // failure is returned either way.
                                if (requireLogin) {
                                    GlobalViewModel.instance.setBusy(true)
                                }
                                Result.failure(Exception("需要登录"))
                            }
                            9999 -> {
                                // Code 9999 shows a warning only in the development environment
                                // and fails without a toast in any other environment.
                                if (Environment.DevelopmentEnvironment == Environment.current) {
                                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                                }
                                Result.failure(Exception("请稍后再试"))
                            }
                            else -> {
                                // When msg is null, a generic text is used, and the same text is
                                // both shown and used as the exception message.
                                val message = apiResponse.msg ?: "接口调用失败"
                                ToasterViewModel.showWarning(message)
                                Result.failure(Exception(message))
                            }
                        }
                    },
                    onFailure = { error ->
                        HttpClientUtil.instance.logger.e { "response = ${response.bodyAsText()} , error = $error" }
                        Result.failure(HttpClientUtil.instance.toException(error, "响应解析失败"))
                    },
                )
            }

            // A 401 or 403 HTTP status is handled the same way as those codes inside the envelope.
            HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                if (requireLogin) {
                    GlobalViewModel.instance.setBusy(true)
                }
                Result.failure(Exception("需要登录"))
            }

            else -> {
                // Any other status, such as 500, adds response.status, meaning its code and
                // description, to the message.
                val message = "接口调用失败：${response.status}"
                ToasterViewModel.showWarning(message)
                Result.failure(Exception(message))
            }
        }
    }
}
