/*
 * Holds one fixed opaque orange accent color in a singleton object.
 */
package app.chan.client.mobile

import androidx.compose.ui.graphics.Color

object ThemeColor {
    val instance get() = this
    val color = Color(0xFFE37F35)
}
