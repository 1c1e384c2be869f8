/*
 * Reads an optional current bar through the SnapshotBar wire form and keeps it only if it converts
 * to a KlineItem.
 */
package dzx.chan.client.api.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object SnapshotCurrentBarSerializer : KSerializer<KlineItem?> {
    private val wireBar = SnapshotBar.serializer().nullable
    private val validBar = KlineItem.serializer().nullable

    override val descriptor = wireBar.descriptor

    /**
     * A missing bar and a bar that fails the checks both give null.
     */
    override fun deserialize(decoder: Decoder): KlineItem? =
        wireBar.deserialize(decoder)?.toKlineItemOrNull()

    override fun serialize(encoder: Encoder, value: KlineItem?) {
        validBar.serialize(encoder, value)
    }
}
