/*
 * Provides a modifier that draws a node into a padded offscreen bitmap and then paints that bitmap
 * back. A lazily read feature switch turns it on or off.
 */
package app.chan.client.mobile

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.unit.dp
import kotlin.math.ceil

/**
 * Evaluated once, on first access.
 */
private val maskEnabled by lazy { isFeatureThree() }

fun isMaskEnabled(): Boolean = maskEnabled

/** Text fields draw as they are; the mask applies to whole surfaces only. */
fun Modifier.maskOutlinedTextField(): Modifier = this

/** Renders the content into an offscreen bitmap with a padding margin, then draws that bitmap. */
fun Modifier.withMask(enabled: Boolean = isMaskEnabled()): Modifier = if (enabled) {
    drawWithCache {
        val width = size.width
        val height = size.height
        // A zero or negative size skips the bitmap and draws the content directly.
        if (width <= 0f || height <= 0f) {
            return@drawWithCache onDrawWithContent {
                drawContent()
            }
        }

        // Two dp rounded up to whole pixels; at density 2.625 that is 5.25, so 6 px.
        val padding = ceil(2.dp.toPx()).toInt()

        val bitmap = ImageBitmap(
            width = ceil(width).toInt() + padding * 2,
            height = ceil(height).toInt() + padding * 2,
        )
        val canvas = Canvas(bitmap)
        val rect = Rect(
            left = 0f,
            top = 0f,
            right = bitmap.width.toFloat(),
            bottom = bitmap.height.toFloat(),
        )
        val paint = Paint().apply {
            blendMode = BlendMode.Clear
        }

        onDrawWithContent {
            // The bitmap is reused across frames until the cache rebuilds, so the previous frame
            // is cleared first.
            canvas.drawRect(rect, paint)
            canvas.save()
            canvas.translate(padding.toFloat(), padding.toFloat())
            // The canvas and layer are swapped so drawContent targets the bitmap, and finally
            // restores them even if drawing throws.
            val canvasBeforeSave = drawContext.canvas
            val drawLayerBeforeSave = drawContext.graphicsLayer
            try {
                drawContext.canvas = canvas
                drawContext.graphicsLayer = null
                drawContent()
            } finally {
                drawContext.canvas = canvasBeforeSave
                drawContext.graphicsLayer = drawLayerBeforeSave
                canvas.restore()
            }

            // The negative offset realigns the content origin, so the margin extends past the
            // node's bounds.
            drawImage(
                bitmap,
                topLeft = Offset(-padding.toFloat(), -padding.toFloat())
            )
        }
    }
} else {
    this
}
