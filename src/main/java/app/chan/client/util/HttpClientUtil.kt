package app.chan.client.util

import co.touchlab.kermit.Logger
import io.ktor.client.statement.HttpResponse
import io.ktor.http.contentLength

/**
 * HTTP 客户端工具类
 */
object HttpClientUtil {

    val logger: Logger = LogHolder.create("HttpClientUtil")

    /**
     * 将相对路径基于 AuthHttpClient.baseUrl 拼接为完整 URL
     * 已是 http/https 开头的 URL 原样返回
     */
    @PublishedApi
    internal fun resolveUrl(url: String): String {
        // The prefix check is case-sensitive. Example: "api/x" and "/api/x" both become baseUrl +
        // "/api/x".
        return if (url.startsWith("http://") || url.startsWith("https://")) {
            url
        } else {
            "${AuthHttpClient.baseUrl}${if (url.startsWith("/")) url else "/$url"}"
        }
    }

    /**
     * 检查响应是否为空：Content-Length 为 0 或缺少 Content-Type 时返回true
     */
    @PublishedApi
    internal fun isEmptyResponse(response: HttpResponse): Boolean {
        // A missing Content-Length gives null, not 0, so only a blank Content-Type flags it empty.
        val length = response.contentLength()
        return length == 0L || response.headers["Content-Type"].isNullOrBlank()
    }

    /**
     * 将 Throwable 转为 Exception，非 Exception 时包装并在无消息时使用默认消息
     */
    @PublishedApi
    internal fun toException(e: Throwable, defaultMessage: String): Exception {
        // Throwables that are not Exceptions, such as Errors, are wrapped with the original kept
        // as cause.
        return e as? Exception ?: Exception(e.message ?: defaultMessage, e)
    }
}
