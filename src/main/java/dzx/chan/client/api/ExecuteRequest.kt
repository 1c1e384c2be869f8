/*
 * Sends one HTTP request through Ktor and turns the outcome into a Result, checking the HTTP
 * status first and then the code inside the JSON envelope. Both layers treat 401 and 403 alike, so
 * login failures look the same whichever layer reports them. Other failures show a warning toast,
 * while auth failures instead set GlobalViewModel busy when authRequired is true.
 */
package dzx.chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import io.ktor.client.HttpClient
import io.ktor.client.call.body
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

suspend fun executeRequest(
    client: HttpClient,
    url: String,
    authRequired: Boolean,
    method: HttpMethod,
    body: Any?,
    timeoutMs: Long
): Result<Unit?> {
    val targetUrl = HttpClientUtil.instance.resolveUrl(url)
    val request = HttpRequestBuilder().apply {
        url(targetUrl)
        this.method = method
        timeout { requestTimeoutMillis = timeoutMs }
        // Ready-made OutgoingContent is assigned directly with bodyType cleared, so it is sent
        // unchanged; any other object goes through setBody to be serialized. A null body sends no
        // content type.
        body?.let {
            contentType(ContentType.Application.Json)
            if (it is OutgoingContent) {
                this.body = it
                bodyType = null
            } else {
                setBody(it)
            }
        }
    }
    val response = HttpStatement(request, client).execute()
    // Check the HTTP status before parsing the API envelope
    when (response.status) {
        // A 204 is accepted here; isEmptyResp below decides whether parsing is skipped.
        HttpStatusCode.OK, HttpStatusCode.NoContent -> {}
        HttpStatusCode.Forbidden,
        HttpStatusCode.Unauthorized -> {
            if (authRequired) {
                GlobalViewModel.instance.setBusy(true)
            }
            return Result.failure(
                Exception(
                    "需要登录"
                )
            )
        }

        else -> {
            val errorMsg = "接口调用失败：${response.status}"
            ToasterViewModel.showWarning(errorMsg)
            return Result.failure(Exception(errorMsg))
        }
    }
    // An empty body counts as success with Unit, so no envelope is parsed.
    if (HttpClientUtil.instance.isEmptyResp(response)) {
        return Result.success(Unit)
    }
    // Parse errors are logged with the raw body text and returned as failures instead of being
    // thrown.
    val apiResp = runCatching { response.body<Response<Unit?>>() }
    val data = apiResp.getOrElse {
        HttpClientUtil.instance.logger.e {
            "response = ${response.bodyAsText()} , error = $it"
        }
        return Result.failure(
            HttpClientUtil.instance.toException(
                it,
                "响应解析失败"
            )
        )
    }
    // Only envelope code 200 succeeds, returning data, which may be null; for example, code 500
    // with a null msg shows the generic failure text.
    when (data.code) {
        200 -> {
            data.msg?.let { ToasterViewModel.showSuccess(it) }
            return Result.success(data.data)
        }

        401, 403 -> {
            if (authRequired) {
                GlobalViewModel.instance.setBusy(true)
            }
            return Result.failure(Exception("需要登录"))
        }

        9999 -> {
            // Code 9999 always fails, but its toast appears only in the development environment.
            if (Environment.DevelopmentEnvironment == Environment.current) {
                ToasterViewModel.showWarning("系统忙，请稍后再试")
            }
            return Result.failure(Exception("请稍后再试"))
        }

        else -> {
            val errorMsg = data.msg ?: "接口调用失败"
            ToasterViewModel.showWarning(errorMsg)
            return Result.failure(Exception(errorMsg))
        }
    }
}
