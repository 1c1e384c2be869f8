/*
 * Maps a colour name to a Compose Color. Both entries carry the same value.
 */
package app.chan.client.theme

import androidx.compose.ui.graphics.Color

enum class SeedColor(val color: String, val value: Color) {
    Dark(color = "Dark", value = Color(0xFF0061A4)),
    Light(color = "Light", value = Color(0xFF0061A4));

    companion object {

        /**
         * Matches color exactly and case-sensitively. An unknown name throws NullPointerException
         * through !!.
         */
        fun findByColorName(colorName: String): SeedColor =
            entries.firstOrNull { it.color == colorName }!!
    }
}
