package chan.client.api

import kotlinx.serialization.Serializable

@Serializable
enum class KlineRecordTier(
    val title: String,
) {
    LOW("低"),
    MEDIUM("中"),
    HIGH("高");

    // Scales the platform's base record count: half, unchanged or double.
    fun records(timeoutMillis: Int): Int = when (this) {
        // Integer division rounds down, so 1001 gives 500.
        LOW -> timeoutMillis / 2
        MEDIUM -> timeoutMillis
        HIGH -> timeoutMillis * 2
    }
}
