package app.chan.client.monitor

import kotlinx.serialization.Serializable

class MonitorRepository {
    /**
     * Serialized field names come from these property names; renaming changes the output.
     */
    @Serializable
    private data class IdRequest(val id: String)

    @Serializable
    private data class LogIdRequest(
        val id: String,
        val logId: String,
    )
}
