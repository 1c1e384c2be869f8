/*
 * Sends one HTTP request with an optional JSON body and its own timeout, then turns the outcome
 * into a Result. Checking happens in two layers: the HTTP status is checked first, then the body
 * is decoded as a Response envelope whose own code is checked again with the same 401/403
 * handling. Warning and success toasts are shown along the way, so the caller gets both a Result
 * and visible feedback.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import app.chan.client.util.HttpClientUtil
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

class ApiRequestCoroutine5(
    private val client: HttpClient,
    private val url: String,
    private val clearToken: Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long,
) {

    suspend fun runRequest(coroutineScope: CoroutineScope): Result<Unit?> {
        val finalUrl = HttpClientUtil.instance.url(url)

        val httpResponse = client.request {
            url(finalUrl)
            // The labeled this is needed because, inside the request builder, a bare method would
            // mean the builder's own property rather than this class's field.
            method = this@ApiRequestCoroutine5.method

            timeout {
                requestTimeoutMillis = timeoutMs
            }

            // When body is null, neither a content type nor a body is set.
            body?.let {
                contentType(ContentType.Application.Json)
                setBody(it)
            }
        }

        // Only 200 and 204 pass this check, so any other status, 201 included, is treated as a
        // failure.
        if (
            httpResponse.status.value != 200
            && httpResponse.status.value != HttpStatusCode.NoContent.value
        ) {
            if (httpResponse.status.value == 401 || httpResponse.status.value == 403) {
                // clearToken only decides whether setBusy(true) is called; the login failure is
                // returned either way.
                if (clearToken) {
                    GlobalViewModel.instance.setBusy(true)
                }
                return Result.failure(Exception("需要登录"))
            } else {
                val errMsg = "接口调用失败：${httpResponse.status}"
                ToasterViewModel.showWarning(errMsg)
                return Result.failure(Exception(errMsg))
            }
        }

        // 没有响应内容时直接视为成功
        if (HttpClientUtil.instance.isEmptyResponse(httpResponse)) {
            return Result.success(Unit)
        }

        // 把返回值解析为 Response
        val jsonResult = kotlin.runCatching {
            httpResponse.call.bodyNullable(typeInfo<Response<Unit?>>()) as Response<Unit?>
        }

        val e = jsonResult.exceptionOrNull()
        if (e != null) {
            HttpClientUtil.instance.getLogger().e {
                "response = ${httpResponse.bodyAsText()} , error = $e"
            }
            return Result.failure(HttpClientUtil.instance.toException(e, "响应解析失败"))
        }
        val res = jsonResult.getOrThrow()
        // res.code is the business code in the envelope, not the HTTP status: an HTTP 200 whose
        // code is 403 still ends as a login failure.
        return when (res.code) {
            /*
           * 身份有问题
           * */
            401, 403 -> {
                if (clearToken) {
                    GlobalViewModel.instance.setBusy(true)
                }
                Result.failure(Exception("需要登录"))
            }
            /*
           * 业务执行成功
           * */
            200 -> {
                /*
                * data = null, code = 200, message = "打卡成功
                * 虽然data 为空，但是msg 是很有必要显示的
                * */
                res.msg?.let {
                    ToasterViewModel.showSuccess(it)
                }

                // Success can carry null data, as in the sign-in example above.
                Result.success(res.data)
            }
            9999 -> {
                // Code 9999 shows a toast only in the development environment, but it fails in
                // every environment.
                if (Environment.current == Environment.DEVELOPMENT) {
                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                }
                Result.failure(Exception("请稍后再试"))
            }

            else -> {
                /*
                * 获取是业务的失败
                * */
                val errMsg = res.msg ?: "接口调用失败"
                // When msg is absent, a generic text is both shown and used as the exception
                // message.
                ToasterViewModel.showWarning(errMsg)
                Result.failure(Exception(errMsg))
            }
        }

    }
}
