/*
 * Sends one request through the given Ktor client and turns the reply into a Result holding the
 * data of a Response envelope. The HTTP status is checked first, then the envelope's code.
 * Failures carry a message. Some failures also show a warning toast. Auth failures set the global
 * busy flag only when logoutOnAuthFail is true.
 */
package chan.client.api

import app.chan.client.Environment
import app.chan.client.GlobalViewModel
import app.chan.client.util.HttpClientUtil
import dzx.chan.client.api.data.Response
import dzx.chan.client.userinfo.ToasterViewModel
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.content.OutgoingContent

/**
 * 发起请求并解析统一的 Response 结构，业务失败或解析失败时返回 Result.failure
 */
suspend inline fun <reified R> WxLoginRequest(
	client: HttpClient,
	path: String,
	logoutOnAuthFail: Boolean,
	method: HttpMethod,
	body: Any? = null,
	timeoutMs: Long
): Result<R?> {
	val statement = client.prepareRequest {
		url(HttpClientUtil.instance.resolveUrl(path))
		this.method = method
		// The timeout applies to this call only.
		timeout(TimeoutApplier(timeoutMs))
		// 仅在有请求体时才设置 Content-Type
		if (body != null) {
			contentType(ContentType.Application.Json)
			when (body) {
				is OutgoingContent -> setBody(body)
				else -> setBody(body)
			}
		}
	}
	val response = statement.execute()
	// Only 200 and 204 reach body parsing; any other status, such as 201, falls to the last
	// branch.
	when (response.status.value) {
		200, HttpStatusCode.NoContent.value -> {
			// An empty body needs no envelope when R is Unit.
			if (R::class == Unit::class && HttpClientUtil.instance.isEmptyResponse(response)) {
				@Suppress("UNCHECKED_CAST")
				return Result.success(Unit as R)
			}
			// Parse errors go to onFailure, which logs the raw body text and wraps the error.
			return runCatching {
				@Suppress("EXPERIMENTAL_API_USAGE")
				response.call.body<Response<R>>()
			}.fold(
				onSuccess = { res ->
					when (res.code) {
						// Any msg is toasted before data, which may be null, is returned.
						200 -> Result.success(res.apply { res.msg?.let {
							ToasterViewModel.showSuccess(it)
						} }.data)
						9999 -> {
							// The warning is shown only in the development environment.
							if(Environment.Type.DevelopmentEnvironment == Environment.Type.current) ToasterViewModel.showWarning("系统忙，请稍后再试")
							Result.failure(Exception("请稍后再试"))
						}
						401, 403 -> {
							if(logoutOnAuthFail) GlobalViewModel.instance.setBusy(true)
							Result.failure(Exception("需要登录"))
						}
						else -> {
							// The same text goes to the toast and the exception.
							val errorMsg = res.msg ?: "接口调用失败"
							ToasterViewModel.showWarning(errorMsg)
							Result.failure(Exception(errorMsg))
						}
					}
				},
				onFailure = { parseError ->
					HttpClientUtil.instance.logger.e { "response = ${response.bodyAsText()} , error = ${parseError}" }
					Result.failure(HttpClientUtil.instance.toException(parseError, "响应解析失败"))
				}
			)
		}
		401, 403 -> {
			if(logoutOnAuthFail) GlobalViewModel.instance.setBusy(true)
			return Result.failure(Exception("需要登录"))
		}
		else -> {
			val errorMsg = "接口调用失败：${response.status}"
			ToasterViewModel.showWarning(errorMsg)
			return Result.failure(Exception(errorMsg))
		}
	}
}
