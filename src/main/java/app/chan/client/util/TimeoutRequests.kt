/*
 * Runs a block under a 15-second limit and rethrows cancellation. On timeout, error(url) raises an
 * exception whose message is the url. Any other failure, that timeout error included, is passed to
 * HttpClientUtil.toException.
 */
package app.chan.client.util

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

object TimeoutRequests {
/**
 * 在 15 秒超时内执行 [block]；超时时以 [url] 为消息抛出，其余失败统一转换为提示信息。
 */
suspend fun <T> requestWithTimeout(
    url: String,
    block: suspend () -> T
): T = try {
    (withTimeoutOrNull(15_000L) {
        // Wrapping the value keeps a null result from block distinct from the null that signals a
        // timeout.
        Result.success(block())
    } ?: error(url)).getOrThrow()
} catch (e: CancellationException) {
    throw e
} catch (e: Throwable) {
    throw HttpClientUtil.toException(e, "请求失败，请稍后重试")
}
}
