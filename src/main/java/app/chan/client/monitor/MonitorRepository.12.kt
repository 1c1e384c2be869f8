package app.chan.client.monitor

import kotlinx.serialization.Serializable

class MonitorRepository {

    /**
     * beforeTime and beforeId are nullable but have no defaults, so callers pass both.
     */
    @Serializable
    private data class LogsRequest(
        val id: String,
        val beforeTime: String?,
        val beforeId: String?,
        val filter: MonitorLogFilter
    )

    @Serializable
    private data class SaveRequest(
        val id: String,
        val revision: Long,
        val configJson: String
    )

}
