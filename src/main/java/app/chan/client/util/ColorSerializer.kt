/*
 * Stores a Compose Color as an uppercase "#AARRGGBB" string and reads it back. Six hex digits are
 * also accepted, as fully opaque. Input without a leading '#', of another length or with non-hex
 * characters becomes Color.Gray rather than an error.
 */
package app.chan.client.util

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@OptIn(ExperimentalSerializationApi::class)
object ColorSerializer : KSerializer<Color> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Color", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Color) {
        val argb = value.toArgb()
        val a = (argb shr 24) and 0xFF
        val r = (argb shr 16) and 0xFF
        val g = (argb shr 8) and 0xFF
        val b = argb and 0xFF
        // Each byte is padded to two hex digits, so opaque red gives "#FFFF0000".
        val hex = "#${listOf(a, r, g, b).joinToString("") {
            it.toString(16).padStart(2, '0')
        }}".uppercase()
        encoder.encodeString(hex)
    }

    override fun deserialize(decoder: Decoder): Color {
        val hex = decoder.decodeString()
        if (!hex.startsWith("#")) return Color.Gray  // 默认灰色

        return try {
            val cleanHex = hex.substring(1).uppercase()
            val argb = when (cleanHex.length) {
                // "#336699" becomes 0xFF336699, so alpha is 1.0.
                6 -> 0xFF000000L or cleanHex.toLong(16)
                8 -> cleanHex.toLong(16)
                else -> throw IllegalArgumentException("Invalid color format")
            }
            // Each channel byte is scaled into 0..1, e.g. 0x33 / 255 = 0.2.
            Color(
                red = ((argb shr 16) and 0xFFL) / 255.0f,
                green = ((argb shr 8) and 0xFFL) / 255.0f,
                blue = (argb and 0xFFL) / 255.0f,
                alpha = ((argb shr 24) and 0xFFL) / 255.0f,
            )
        } catch (e: Exception) {
            Color.Gray
        }
    }
}
