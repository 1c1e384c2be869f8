/*
 * Converts between in-memory doubles and the wire form of nullable doubles by wrapping a list
 * serializer. Decoding runs the delegate first and then checks the values. Encoding checks the
 * values first and then delegates. Both directions throw SerializationException for a gap anywhere
 * but index 6.
 */
package dzx.chan.client.api.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object KlineValuesSerializer : KSerializer<List<Double>> {

    private val delegate = ListSerializer(Double.serializer().nullable)
    /**
     * Reusing the delegate's descriptor declares the nullable list shape that is actually written.
     */
    override val descriptor: SerialDescriptor = delegate.descriptor

    override fun deserialize(decoder: Decoder): List<Double> =
        decodeValues(delegate.deserialize(decoder))

    // Only element 6 may be missing; it is carried as null on the wire and NaN in memory.
    internal fun decodeValues(raw: List<Double?>): List<Double> =
        raw.mapIndexed { index, value ->
            value ?: if (index == 6) {
                // Example: [1.0, 2.0, 3.0, 4.0, 5.0, 6.0, null] decodes with NaN as its seventh
                // element.
                Double.NaN
            } else {
                throw SerializationException("K 线第 $index 项不允许为 null")
            }
        }

    override fun serialize(encoder: Encoder, value: List<Double>) {
        val raw = value.mapIndexed { index, it ->
            when {
                // This case must come before the general NaN check, or a NaN at index 6 would be
                // rejected.
                it.isNaN() && index == 6 -> null
                it.isNaN() -> throw SerializationException("K 线第 $index 项不允许为 NaN")
                else -> it
            }
        }
        delegate.serialize(encoder, raw)
    }
}
