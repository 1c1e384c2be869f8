/*
 * Wire form of one snapshot bar that converts to a KlineItem only when its values pass presence
 * checks.
 */
package dzx.chan.client.api.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SnapshotBar(
    @SerialName("d") val date: String,
    @SerialName("t") val time: String,
    @SerialName("v") val values: List<Double?>,
) {
    fun toKlineItemOrNull(): KlineItem? {
        // Fewer than nine entries, such as eight, yields null.
        if (values.size < 9) return null
        // Every value except the one at index 6 must be present.
        if (values.indices.any { it != 6 && values[it] == null }) return null
        // Longer lists also pass, as long as the extra entries are non-null.
        return KlineItem(
            date = date,
            time = time,
            values = KlineValuesSerializer.decodeValues(values),
        )
    }
}
