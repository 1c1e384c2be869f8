/*
 * Converts LocalDateTime to and from "yyyy-MM-dd HH:mm:ss". Writing uses DateTimeUtils, while
 * reading splits on one space, then on '-' and ':'.
 */
package app.chan.client.util

import dzx.chan.client.ext.DateTimeUtils
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object LocalDateTimeSerializer : KSerializer<LocalDateTime> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("LocalDateTime", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: LocalDateTime) {
        encoder.encodeString(DateTimeUtils.formatDateTime(value, "yyyy-MM-dd HH:mm:ss"))
    }

    override fun deserialize(decoder: Decoder): LocalDateTime {
        val str = decoder.decodeString()
        // Only a single space is handled: two spaces produce an empty part and fail the size
        // check.
        val split = str.split(" ")
        if (split.size != 2) {
            throw IllegalArgumentException("Invalid date format: $str. Expected format: yyyy-MM-dd HH:mm:ss")
        }
        val dateStr = split[0].split("-")
        val timeStr = split[1].split(":")
        if (dateStr.size != 3 || timeStr.size != 3) {
            throw IllegalArgumentException("Invalid date format: $str. Expected format: yyyy-MM-dd HH:mm:ss")
        }
        // Seconds are required and must be whole numbers. For example, "12:30:15.5" fails because
        // "15.5" cannot be parsed by toInt.
        return LocalDateTime(dateStr[0].toInt(), dateStr[1].toInt(), dateStr[2].toInt(),
            timeStr[0].toInt(), timeStr[1].toInt(), timeStr[2].toInt())
    }
}
