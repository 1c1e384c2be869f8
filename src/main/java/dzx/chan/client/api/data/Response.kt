/*
 * Wraps a backend reply as a status code, an optional message and an optional payload, with
 * helpers that build success or failure replies.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

/**
 * 后端接口响应数据
 */
@Serializable
@Stable
data class Response<T>(
    val code: Int,
    val msg: String?,
    val data: T?
) {
    /**
     * Only code 200 counts as success; 400, 401, 403 and 9999 all read false.
     */
    val isSuccess: Boolean
        get() = CODE_SUCCESS == code

    companion object {
        const val CODE_SUCCESS = 200
        const val CODE_FAILURE = 400
        const val CODE_UNAUTHORIZED = 401
        const val CODE_FORBIDDEN = 403

        const val SYS_BUSY = 9999

        fun <T> success(data: T): Response<T> {
            return Response(CODE_SUCCESS, null, data)
        }

        fun <T> failure(msg: String): Response<T> {
            return Response(CODE_FAILURE, msg, null)
        }
    }
}
