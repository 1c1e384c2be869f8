/*
 * Bundles every input that shapes a cached text bitmap into one value used as a cache key.
 */
package app.chan.client.mobile

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextDecoration

/**
 * Data-class equality over all seven fields decides whether two draws can share one bitmap.
 */
internal data class CanvasTextKey(
    val layout: TextLayoutResult,
    val color: Color,
    val alpha: Float,
    val shadow: Shadow?,
    val decoration: TextDecoration?,
    val drawStyle: DrawStyle?,
    val bleed: Int
)
