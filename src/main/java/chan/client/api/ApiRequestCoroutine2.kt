/*
 * Sends one HTTP request and turns the reply into a Result holding a MemberPaymentStatusResponse.
 * runRequest resolves the URL and builds the request with the method, a timeout and an optional
 * JSON body. It executes the request and passes the reply to processResponse. processResponse
 * checks the HTTP status first, then parses a Response envelope and checks its code, showing
 * toasts and, on auth failures with authCheck set, calling GlobalViewModel.setBusy(true).
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.MemberPaymentStatusResponse
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.CoroutineScope

/**
 * 处理接口响应
 */
internal class ApiRequestCoroutine2(
    private val client: HttpClient,
    private val url: String,
    private val authCheck: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeout: Long,
) {

    suspend fun CoroutineScope.processResponse(h: HttpResponse): Result<MemberPaymentStatusResponse?> {
        //200或204请求成功
        if (h.status.value != 200 && h.status.value != HttpStatusCode.NoContent.value) {
            // Any status other than 200 or 204 ends here: 401 and 403 are treated as needing
            // login, and every other status as a failed call.
            when (h.status.value) {
                401, 403 -> {
                    //需要登录
                    if (authCheck) {
                        GlobalViewModel.setBusy(true)
                    }
                    return Result.failure(Exception("需要登录"))
                }

                else -> {
                    //显示消息
                    val msg = "接口调用失败：${h.status}"
                    ToasterViewModel.showWarning(msg)
                    return Result.failure(Exception(msg))
                }
            }
        }

        //期望Unit且为空响应时，返回成功
        if (MemberPaymentStatusResponse::class.java == Unit::class.java && HttpClientUtil.isEmptyResponse(h)) {
            return Result.success(Unit as MemberPaymentStatusResponse)
        }

        //尝试解析Response
        val jsto: Result<Response<MemberPaymentStatusResponse?>> =
            runCatching { h.body<Response<MemberPaymentStatusResponse?>>() }
        // A body that cannot be decoded into the envelope is logged with its raw text and returned
        // as a parse failure; the return leaves processResponse from inside the inline lambda.
        jsto.onFailure {
            HttpClientUtil.logger.e { "response = ${h.bodyAsText()} , error = $it" }
            return Result.failure(HttpClientUtil.toException(it, "响应解析失败"))
        }
        //已成功解析，返回data或消息
        val response = jsto.getOrThrow()
        // The HTTP status only shows that the call reached the server; the envelope code decides
        // success, so a 200 reply with code 500 still fails.
        return when (response.code) {
            //成功
            200 -> {
                if (response.msg != null) {
                    ToasterViewModel.showSuccess(response.msg)
                }
                Result.success(response.data)
            }
            //需要登录
            401, 403 -> {
                //需要登录
                if (authCheck) {
                    GlobalViewModel.setBusy(true)
                }
                Result.failure(Exception("需要登录"))
            }
            //系统忙
            9999 -> {
                // The busy toast is shown only in Develop mode, but the failure is returned in
                // every mode.
                if (Environment.Mode.Develop == Environment.Mode.current) {
                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                }
                Result.failure(Exception("请稍后再试"))
            }
            //通用错误
            else -> {
                //显示消息
                val msg = response.msg ?: "接口调用失败"
                ToasterViewModel.showWarning(msg)
                Result.failure(Exception(msg))
            }
        }
    }

    suspend fun runRequest(scope: CoroutineScope): Result<MemberPaymentStatusResponse?> = with<CoroutineScope, Result<MemberPaymentStatusResponse?>>(
        scope
    ) {
        val url = HttpClientUtil.resolveUrl(this@ApiRequestCoroutine2.url)
        //请求实现
        client.prepareRequest(url) {
            this.method = this@ApiRequestCoroutine2.method
            //超时
            timeout(RequestTimeoutSetter(this@ApiRequestCoroutine2.timeout))
            //处理请求参数
            this@ApiRequestCoroutine2.body?.let {
                contentType(ContentType.Application.Json)
                setBody(it)
            }
        }.execute().let {
            // processResponse is an extension on CoroutineScope, and the with block supplies that
            // receiver.
            processResponse(it)
        }
    }

}
