/*
 * Sends one configurable HTTP request for a time-share snapshot and turns the reply into a Result.
 * The suspend invoke resolves the URL and sends the optional JSON body with a per-request timeout.
 * It checks the HTTP status first, then unwraps the Response envelope and checks that envelope's
 * own code. Failures are also reported through ToasterViewModel warnings, and authorization
 * failures on login-required calls set GlobalViewModel busy.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.Response
import dzx.chan.client.api.data.TimeShareSnapshotResponse
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

import kotlinx.coroutines.CoroutineScope

class FetchTimeShareSnapshot(
  private val client: HttpClient,
  private val url: String,
  private val requireLogin: Boolean,
  private val method: HttpMethod,
  private val body: Any?,
  private val timeoutMs: Long
) {
  suspend operator fun invoke(scope: CoroutineScope): Result<TimeShareSnapshotResponse?> {
    val resolvedUrl = HttpClientUtil.resolveUrl(url)
    // The request builder has its own `body`, so the payload is captured first
    val requestBody = body
    val response = client.request {
      url(resolvedUrl)
      method = this@FetchTimeShareSnapshot.method
      timeout { requestTimeoutMillis = timeoutMs }
      if (requestBody != null) {
        contentType(ContentType.Application.Json)
        setBody<Any>(requestBody)
      }
    }
    return when (response.status.value) {
      HttpStatusCode.OK.value, HttpStatusCode.NoContent.value -> {
        if (TimeShareSnapshotResponse::class == Unit::class &&
          HttpClientUtil.isEmptyResponse(response)
        ) {
          @Suppress("UNCHECKED_CAST")
          return Result.success(Unit as TimeShareSnapshotResponse)
        }
        // If parsing fails, the raw body text is logged and invoke returns a failure straight away
        // through the early return in getOrElse.
        val parsed = runCatching { response.body<Response<TimeShareSnapshotResponse?>>() }
        val netDto = parsed.getOrElse { e ->
          HttpClientUtil.logger.e { "response = ${response.bodyAsText()} , error = $e" }
          return Result.failure(HttpClientUtil.toException(e, "响应解析失败"))
        }
        // The envelope code is checked separately from the HTTP status, so an HTTP 200 whose
        // envelope code is 401 still fails with the login message.
        when (netDto.code) {
          HttpStatusCode.OK.value -> {
            // Any server message is shown as a success toast; a null data field still yields
            // Result.success(null).
            netDto.msg?.let { ToasterViewModel.showSuccess(it) }
            return Result.success(netDto.data)
          }

          HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
            if (requireLogin) {
              GlobalViewModel.setBusy(true)
            }
            Result.failure(Exception("需要登录"))
          }

          // For code 9999, the warning toast is shown only in the development environment, while
          // every environment returns the generic failure.
          9999 -> {
            if (Environment.DevelopmentEnvironment == Environment.current) {
              ToasterViewModel.showWarning("系统忙，请稍后再试")
            }
            Result.failure(Exception("请稍后再试"))
          }

          else -> {
            val msg = netDto.msg ?: "接口调用失败"
            ToasterViewModel.showWarning(msg)
            Result.failure(Exception(msg))
          }
        }
      }

      // Same handling as envelope codes 401 and 403, applied here to the HTTP status itself.
      HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
        if (requireLogin) {
          GlobalViewModel.setBusy(true)
        }
        Result.failure(Exception("需要登录"))
      }

      else -> {
        // The status text carries the code and its description, for example "404 Not Found".
        val msg = "接口调用失败：${response.status}"
        ToasterViewModel.showWarning(msg)
        Result.failure(Exception(msg))
      }
    }
  }
}
