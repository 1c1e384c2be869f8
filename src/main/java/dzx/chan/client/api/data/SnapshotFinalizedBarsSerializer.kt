/*
 * Reads a list of SnapshotBar wire objects, converts each one to a KlineItem and writes lists back
 * in KlineItem form.
 */
package dzx.chan.client.api.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object SnapshotFinalizedBarsSerializer : KSerializer<List<KlineItem>> {
    private val wireBars = ListSerializer(SnapshotBar.serializer())
    private val validBars = ListSerializer(KlineItem.serializer())

    override val descriptor = wireBars.descriptor

    /**
     * Bars that fail the checks are dropped, so three bars where one has eight values give two
     * items.
     */
    override fun deserialize(decoder: Decoder): List<KlineItem> =
        wireBars.deserialize(decoder).mapNotNull { it.toKlineItemOrNull() }

    override fun serialize(encoder: Encoder, value: List<KlineItem>) {
        validBars.serialize(encoder, value)
    }
}
