/*
 * Sends one request carrying a bearer token and turns the result into a Result. runSuspend builds
 * the request, runs it on the given client, and checks the HTTP status first. Only 200 and 204 go
 * on to decoding the Response envelope, whose own code is then checked. Auth failures may call
 * GlobalViewModel.setBusy(true), and most other failures show a warning toast.
 */
package chan.client.chart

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
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

class RequestSender {

    suspend fun runSuspend(
        client: HttpClient, path: String, handleAuth: Boolean,
        method: HttpMethod, body: Any?, timeoutMs: Long, token: String
    ): Result<Unit?> {
        val resolvedUrl = HttpClientUtil.resolveUrl(path)

        val httpRequestBuilder = HttpRequestBuilder().apply{
            url(resolvedUrl)
            this.method = method

            timeout {
                requestTimeoutMillis = timeoutMs
            }

            // JSON content type and body are set only for a non-null body, so a null body sends no
            // payload and no Content-Type header.
            body?.run {
                contentType(
                    ContentType.Application.Json
                )
                setBody(this)
            }

            // The Authorization header is appended to every request, whatever the token holds.
            headers.append(
                HttpHeaders.Authorization,
                "Bearer $token"
            )
        }

        val resp = HttpStatement(httpRequestBuilder, client).execute()

        when (resp.status.value) {
            200, 204 -> {
                // 请求成功
            }

            // HTTP 401/403 return a failure without a toast, and handleAuth alone decides whether
            // setBusy(true) is called.
            401, 403 -> {
                if (handleAuth) {
                    GlobalViewModel.setBusy(true)
                }
                return Result.failure(Exception("需要登录"))
            }

            else -> {
                val msg = "接口调用失败：${resp.status}"
                ToasterViewModel.showWarning(msg)
                return Result.failure(Exception(msg))
            }
        }

        // An empty response counts as success with Unit and skips decoding.
        if (HttpClientUtil.isEmptyResponse(resp)) {
            return Result.success(Unit)
        }

        // When decoding fails, the raw body text is logged and the converted exception is
        // returned.
        val res = try {
            resp.body<Response<Unit?>>()
        } catch (e: Throwable) {
            HttpClientUtil.logger.e {
                "response = ${resp.bodyAsText()} , " +
                        "error = $e"
            }
            return Result.failure(
                HttpClientUtil.toException(e, "响应解析失败")
            )
        }

        // The envelope code is checked apart from the HTTP status, so an HTTP 200 can still end in
        // failure here.
        return when (res.code) {
            200 -> {
                res.msg?.let { ToasterViewModel.showSuccess(it) }
                // The data may be null even on success.
                Result.success(res.data)
            }

            401, 403 -> {
                if (handleAuth) {
                    GlobalViewModel.setBusy(true)
                }
                Result.failure(Exception("需要登录"))
            }

            9999 -> {
                // Code 9999 warns the user only in PRODUCTION; other stages fail without a toast.
                if (Environment.Stage.PRODUCTION == Environment.Stage.current) {
                    ToasterViewModel.showWarning("系统忙，请稍后再试")
                }
                Result.failure(Exception("请稍后再试"))
            }

            else -> {
                // Uses generic text when the envelope has no msg.
                val msg = res.msg ?: "接口调用失败"
                ToasterViewModel.showWarning(msg)
                Result.failure(Exception(msg))
            }
        }
    }
}
