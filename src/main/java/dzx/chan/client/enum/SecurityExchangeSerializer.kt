/*
 * Encodes a SecurityExchange as its plain code string and decodes strings through
 * SecurityExchange.of. Because of that, any label that of accepts maps back to an entry.
 */
package dzx.chan.client.enum

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object SecurityExchangeSerializer : KSerializer<SecurityExchange> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("SecurityExchange", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: SecurityExchange) {
        // Writes only the code; e.g. SSE becomes "SH".
        encoder.encodeString(value.code)
    }

    override fun deserialize(decoder: Decoder): SecurityExchange {
        // Unrecognised strings decode to NONE instead of throwing.
        return SecurityExchange.of(decoder.decodeString())
    }
}
