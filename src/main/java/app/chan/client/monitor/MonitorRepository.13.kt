package app.chan.client.monitor

import app.chan.client.util.JsonConfig
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

class MonitorRepository {

    /**
     * configJson must decode as a MonitorPlan, or plan() throws; any id, revision or createdAt
     * inside it is replaced by these fields.
     */
    @Serializable
    data class StoredPlan(
        val id: String,
        val configJson: String,
        val revision: Long,
        val createdAt: String
    ) {
        // Decodes the stored config, then takes id, revision and creation time from the stored row.
        fun plan(): MonitorPlan = JsonConfig.json.decodeFromString<MonitorPlan>(configJson)
            .copy(id = id, revision = revision, createdAt = createdAt)
    }

    @Serializable
    private data class SyncRequest(val id: String, val logs: List<MonitorLog>)
}
