package chan.client.api

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

@Immutable
class BacktestRepository {

    @Serializable
    class BacktestRecordItem

    @Serializable
    private data class BacktestRecordDetailRequest(val recordId: String)

    /**
     * The null default lets a response without recordJson still decode.
     */
    @Serializable
    internal data class BacktestRecordDetailResponse(
        val recordJson: String? = null
    )
}
