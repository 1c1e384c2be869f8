/*
 * Sends one HTTP request with an optional JSON body and an expected-account header, then turns the
 * HTTP status and the wrapped API code into a Result. The constructor holds all settings, and the
 * suspend method execute does the whole round trip. Toasts and the busy flag in shared view models
 * are side effects of some outcomes. A 200 or 204 reply is parsed as a Response envelope, and the
 * envelope's own code picks success, login failure, a busy failure or a warning.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.Response
import dzx.chan.client.api.data.UserConfigMutationResponse
import dzx.chan.client.userinfo.ToasterViewModel
import app.chan.client.util.HttpClientUtil
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.contentType

 class UserConfigMutationRequest(
    private val client: HttpClient,
    private val url: String,
    private val clearAuth : Boolean,
    private val method: HttpMethod,
    private val body: Any?,
    private val timeoutMs: Long,
    private val account: String,
){
     /**
      * True only for 200 and 204. For example, 201 gives false and ends in the final else branch.
      */
     val Int.isSimpleSuccess: Boolean get() = this == HttpStatusCode.OK.value || this == HttpStatusCode.NoContent.value

     suspend fun execute(): Result<UserConfigMutationResponse?> {
        val resolvedUrl = HttpClientUtil.resolveUrl(url)
        val response = client.request(resolvedUrl) {
            this.method = this@UserConfigMutationRequest.method
            timeout(TimeoutConfigurer(timeoutMs))
            // With a null body, neither a content type nor a body is set.
            if (this@UserConfigMutationRequest.body != null) {
                contentType(ContentType.Application.Json)
                when (this@UserConfigMutationRequest.body) {
                    is OutgoingContent -> setBody(this@UserConfigMutationRequest.body)
                    else -> setBody(this@UserConfigMutationRequest.body)
                }
            }
            // Added to every request, whatever the method or body.
            header("X-Expected-Account", account)
        }
         if (response.status.value.isSimpleSuccess) {
             // This early return skips parsing only when the response type is Unit itself and the
             // reply is empty.
             if (UserConfigMutationResponse::class == Unit::class && HttpClientUtil.isEmptyResponse(response)) {
                 @Suppress("UNCHECKED_CAST")
                 return Result.success(Unit as UserConfigMutationResponse)
             }
        }
        return when (response.status.value) {
            HttpStatusCode.OK.value, HttpStatusCode.NoContent.value -> {
             // A parse failure logs the raw body text and returns from execute at once, skipping
             // the code mapping below.
             val apiResponse = try {
                 response.body<Response<UserConfigMutationResponse?>>()
             } catch (e: Throwable) {
                 HttpClientUtil.logger.e { "response = ${response.bodyAsText()} , error = $e" }
                 return Result.failure(HttpClientUtil.toException(e, "响应解析失败"))
             }
             // The envelope code is compared with HTTP status values. For example, an HTTP 200
             // reply whose body code is 401 still yields the login failure.
             when (apiResponse.code) {
                 HttpStatusCode.OK.value -> {
                     apiResponse.msg?.let { ToasterViewModel.showSuccess(it) }
                     // Success may carry null data. The toast appears only when msg is non-null.
                     Result.success(apiResponse.data)
                 }

                 HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                     // The busy flag is set only when clearAuth is true; the failure is returned
                     // either way.
                     if (clearAuth) GlobalViewModel.setBusy(true)
                     Result.failure(Exception("需要登录"))
                 }

                 9999 -> {
                     // The warning toast shows only in the development environment, but the result
                     // is a failure in every environment.
                     if (Environment.Type.DevelopmentEnvironment == Environment.Type.current)
                         ToasterViewModel.showWarning("系统忙，请稍后再试")
                     Result.failure(Exception("请稍后再试"))
                 }

                 else -> {
                     // Falls back to fixed text when msg is null. The same text is shown in the
                     // toast and put in the exception.
                     val message = apiResponse.msg ?: "接口调用失败"
                     ToasterViewModel.showWarning(message)
                     Result.failure(Exception(message))
                 }
             }
            }
            // Applies the same login handling as the envelope-code case, here keyed on the HTTP
            // status itself.
            HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value -> {
                if (clearAuth) GlobalViewModel.setBusy(true)
                Result.failure(Exception("需要登录"))
            }
            else -> {
                // Any other status, such as 500 or 201, has its status written into the message.
                val message = "接口调用失败：${response.status}"
                ToasterViewModel.showWarning(message)
                Result.failure(Exception(message))
            }
        }
    }

}
