/*
 * Lists, saves and deletes chart configuration presets on the server for one account. Each public
 * call goes through the private request helper, which posts to /chart/config-preset/<action> with
 * the account's bearer token and turns every error into a Result failure. Saved content is passed
 * through portable() and stored as a JSON string. Replies arrive as Stored records and are decoded
 * back into ChartConfigPreset. Each preset carries a revision, which is sent back on save and
 * delete.
 */
package chan.client.chart

import app.chan.client.GlobalViewModel
import app.chan.client.sync.UserSyncIdentity
import app.chan.client.util.AuthHttpClient
import app.chan.client.util.HttpClientUtil
import app.chan.client.util.JsonConfig
import app.chan.client.util.httpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.Serializable
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class ChartConfigPresetRepository(private val account: UserSyncIdentity) {
    suspend fun listPresets(): Result<List<ChartConfigPreset>> {
        // A null data payload becomes a failure through requireNotNull inside mapCatching. If any
        // single entry fails to decode, the whole list fails.
        return request<List<Stored>?, Unit>(
            action = "list",
            body = null,
        ).mapCatching { list -> requireNotNull(list) { "读取配置快照失败" }.map { it.decode() } }
    }

    suspend fun savePreset(
        id: String,
        name: String,
        revision: Long,
        content: ChartConfigPresetContent,
    ): Result<ChartConfigPreset> {
        // The name is trimmed before sending. The content is serialized into one string, so the
        // server keeps it as opaque JSON.
        val request = Save(
            id = id,
            name = name.trim(),
            revision = revision,
            configJson = JsonConfig.json.encodeToString(ChartConfigPresetContent.serializer(), content.portable()),
        )
        return request<Stored?, Save>(
            action = "save",
            body = request,
        ).mapCatching { stored -> requireNotNull(stored) { "配置快照保存失败" }.decode() }
    }

    suspend fun deletePreset(preset: ChartConfigPreset): Result<Unit> {
        // Only id and revision are sent, and the revision comes from the preset as last read or
        // saved.
        val request = Delete(id = preset.id, revision = preset.revision)
        return request<Unit, Delete>(
            action = "delete",
            body = request,
        )
    }

    // Posts to the preset endpoint only while the signed-in account still matches the one this repository was opened for.
    private suspend inline fun <reified T, reified B : Any> request(action: String, body: B?): Result<T> {
        val state = GlobalViewModel.instance.stateFlow.value
        val token = state.token?.accessToken
        // All four checks run before any network traffic: account, epoch, current target and a
        // non-blank token. Any mismatch fails at once, so the repository must be reopened after an
        // account switch.
        if (state.account != account.account || state.accountEpoch != account.epoch || GlobalViewModel.instance.currentTarget != account || token.isNullOrBlank()) {
            return Result.failure(IllegalStateException("账号已切换，请重新打开配置快照"))
        }
        val url = "/chart/config-preset/$action"
        val timeoutMillis = 15000L
        val client = httpClient()
        val method = HttpMethod.Post
        // The outer Result holds the failures mapped in the catch blocks, and the inner one is
        // what unwrap returned. The final getOrElse flattens the two.
        val result: Result<Result<T>> = try {
            Result.success(withTimeout(timeoutMillis.toDuration(DurationUnit.MILLISECONDS)) {
                val response = client.request(HttpClientUtil.resolveUrl(url)) {
                    this.method = method
                    bearerAuth(token)
                    // The list call passes a null body, so it sends no content type and no
                    // payload.
                    if (body != null) {
                        contentType(ContentType.Application.Json)
                        setBody(body)
                    }
                }
                // The reply is the {code,msg,data} envelope, as for every other call.
                HttpClientUtil.unwrap<T>(response, true)
            })
        } catch (e: TimeoutCancellationException) {
            Result.failure(Exception("请求超时!"))
        } catch (e: HttpRequestTimeoutException) {
            Result.failure(Exception("请求超时!"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            AuthHttpClient.logger.e(e) { "连接失败: ${e.message}" }
            Result.failure(Exception("连接失败，请检查网络环境是否正常!"))
        } catch (e: Throwable) {
            AuthHttpClient.logger.e(e) { "请求失败: ${e.message}" }
            Result.failure(AuthHttpClient.wrapException(e, "系统忙，请稍后重试！"))
        }
        return result.getOrElse { Result.failure(AuthHttpClient.wrapException(it, "请求失败")) }
    }

    @Serializable
    data class Stored(val id: String, val name: String, val revision: Long, val configJson: String) {
        /**
         * Malformed configJson makes this throw. Both callers run it inside mapCatching, where it
         * becomes a failure.
         */
        fun decode(): ChartConfigPreset = ChartConfigPreset(
            id = id,
            name = name,
            revision = revision,
            content = JsonConfig.json.decodeFromString(ChartConfigPresetContent.serializer(), configJson),
        )
    }

    /**
     * Request body for save. configJson holds the serialized portable content.
     */
    @Serializable
    private data class Save(val id: String, val name: String, val revision: Long, val configJson: String)

    @Serializable
    private data class Delete(val id: String, val revision: Long)
}
