/*
 * Maps each message operation onto a path and passes it to one generic request helper. The helper
 * picks a client, sends a GET when there is no body and a JSON POST otherwise, rejects non-200
 * statuses, and unwraps the Response envelope into its data or an exception. Claim, shown and
 * read-marking calls use the write client and add a bearer token; the other calls use the authed
 * client without one. Every call runs inside the shared timeout wrapper. Ids put into paths are
 * checked first, and downloadFile skips the envelope to return raw image bytes.
 */
package dzx.chan.client.message

import dzx.chan.client.api.data.Response
import app.chan.client.util.AuthHttpClient
import app.chan.client.util.HttpClientUtil
import app.chan.client.util.TimeoutRequests
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

class MessageRepository : MessageApi {

    /**
     * This posts a body but passes write = false, so it goes through the authed client and no
     * bearer header is added here.
     */
    override suspend fun syncMessages(
        token: String,
        client: String,
        active: List<String>,
    ): MessageSync = request(
        token = token,
        path = "/user/messages/sync",
        body = MessageSyncRequest(client, active),
        write = false,
    )

    override suspend fun fetchPage(
        token: String,
        page: Int,
        kind: String?,
    ): MessagePage {
        // A null kind adds nothing to the query; kind "x" with page 2 gives
        // "?page=2&size=20&kind=x".
        val kindQuery = kind?.let { "&kind=$it" }.orEmpty()
        return request(
            token = token,
            path = "/user/messages?page=$page&size=20$kindQuery",
            body = null,
            write = false,
        )
    }

    override suspend fun fetchDetail(
        token: String,
        id: String,
    ): MessageDetail = request(
        token = token,
        path = "/user/messages/${validateId(id)}",
        body = null,
        write = false,
    )

    override suspend fun claimMessages(
        token: String,
        client: String,
        ids: List<String>,
    ): List<MessageClaim> = request(
        token = token,
        path = "/user/messages/prompts/claim",
        body = MessageClaimRequest(client, ids),
        write = true,
    )

    override suspend fun submitClaims(
        token: String,
        client: String,
        claims: List<MessageClaim>,
    ): List<String> = request(
        token = token,
        path = "/user/messages/prompts/shown",
        body = MessageShownRequest(client, claims),
        write = true,
    )

    override suspend fun markRead(token: String, messageId: String) {
        // The decoded map is discarded, so this call succeeds or fails only by whether an
        // exception is thrown.
        request<Map<String, Long>>(
            token = token,
            path = "/user/messages/${validateId(messageId)}/read",
            body = emptyMap<String, String>(),
            write = true,
        )
    }

    override suspend fun downloadFile(token: String, id: String, asset: String): ByteArray =
        withTimeout {
            val client = AuthHttpClient.getAuthedClient()
            val response = client.get(
                HttpClientUtil.instance.resolveUrl(
                    "/user/messages/${validateId(id)}/assets/${validateId(asset)}",
                ),
            )
            // Parameters after ';' are dropped, so "image/jpeg; charset=x" still passes the type
            // check.
            val contentType = response.headers[HttpHeaders.ContentType]?.substringBefore(';')
            if (response.status != HttpStatusCode.OK || contentType !in listOf("image/png", "image/jpeg")) {
                throw IllegalStateException("图片加载失败")
            }
            val bytes = response.body<ByteArray>()
            // The size is checked only after the whole body has been read; the limit is 5 * 1024 *
            // 1024 = 5,242,880 bytes.
            if (bytes.size > 5 * 1024 * 1024) {
                throw IllegalStateException("图片大小超过限制")
            }
            bytes
        }

    // Sends a GET (no body) or JSON POST and unwraps the Response envelope; only write requests carry the bearer token.
    private suspend inline fun <reified T> request(
        token: String,
        path: String,
        body: Any?,
        write: Boolean,
    ): T = withTimeout {
        val client = if (write) AuthHttpClient.getWriteClient() else AuthHttpClient.getAuthedClient()
        val response = client.request(HttpClientUtil.instance.resolveUrl(path)) {
            method = if (body == null) HttpMethod.Get else HttpMethod.Post
            if (write) {
                headers.append("Authorization", "Bearer $token")
            }
            if (body != null) {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        }
        if (response.status != HttpStatusCode.OK) {
            throw IllegalStateException("消息请求未完成，请稍后重试")
        }
        val result = response.body<Response<T>>()
        if (!result.isSuccess) throw IllegalStateException(result.msg ?: "消息请求未完成")
        // A successful envelope with null data still throws, so callers never receive a null T.
        result.data ?: throw IllegalStateException("消息接口没有返回数据")
    }

    private suspend fun <T> withTimeout(block: suspend () -> T): T =
        TimeoutRequests.requestWithTimeout("消息请求超时", block)

    private fun validateId(value: String): String {
        // Only exactly 32 lowercase hex characters pass. Uppercase or shorter ids throw
        // IllegalArgumentException before any request is sent.
        require(value.matches(Regex("[a-f0-9]{32}"))) { "消息标识无效" }
        return value
    }
}
