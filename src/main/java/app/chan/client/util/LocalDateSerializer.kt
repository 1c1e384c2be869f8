/*
 * Converts LocalDate to and from a "yyyy-MM-dd" string. Writing goes through LocalDateFormatter,
 * while reading splits the text itself.
 */
package app.chan.client.util

import dzx.chan.client.ext.LocalDateFormatter
import kotlinx.datetime.LocalDate
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object LocalDateSerializer : KSerializer<LocalDate> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("LocalDate", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: LocalDate) {
        encoder.encodeString(LocalDateFormatter.formatLocalDate(value, "yyyy-MM-dd"))
    }

    override fun deserialize(decoder: Decoder): LocalDate {
        val str = decoder.decodeString()
        // Exactly three dash-separated parts are required. Each is parsed with toInt, so a
        // non-number throws NumberFormatException, and "5-1-9" is read without padding.
        // Out-of-range values are left to the LocalDate constructor.
        val split = str.split("-")
        if (split.size != 3) {
            throw IllegalArgumentException("Invalid date format: $str. Expected format: yyyy-MM-dd")
        }
        return LocalDate(split[0].toInt(), split[1].toInt(), split[2].toInt())
    }
}
