/*
 * Draws text on a Compose DrawScope by first rendering it into an offscreen ImageBitmap kept in
 * textCache under a CanvasTextKey, then drawing that bitmap. The string overload measures the text
 * into a TextLayoutResult and hands it to the layout overload. The layout overload computes a
 * transparent margin, builds the key, and calls renderShadowBitmap through the cache to produce
 * the bitmap. When useCache is false, both overloads pass straight through to the standard Compose
 * drawText.
 */
package app.chan.client.mobile

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

/**
 * 文本缓存。
 */
private val textCache = BitmapCache<CanvasTextKey>()

/**
 * 将 [layout] 对应的文本绘制到当前 [DrawScope]，文本先渲染为缓存的位图。
 *
 * @param layout 已测量的文本布局。
 * @param useCache 是否使用位图缓存；关闭时退化为标准 [androidx.compose.ui.text.drawText]。
 */
fun DrawScope.drawText(
    layout: TextLayoutResult,
    color: Color = Color.Unspecified,
    topLeft: Offset = Offset.Zero,
    alpha: Float = Float.NaN,
    shadow: Shadow? = null,
    decoration: TextDecoration? = null,
    drawStyle: DrawStyle? = null,
    blendMode: BlendMode = DrawScope.DefaultBlendMode,
    useCache: Boolean = isMaskEnabled()
) {
    if (!useCache) {
        drawText(
            textLayoutResult = layout,
            color = color,
            topLeft = topLeft,
            alpha = alpha,
            shadow = shadow,
            textDecoration = decoration,
            drawStyle = drawStyle,
            blendMode = blendMode
        )
        return
    }

    // When no explicit shadow or draw style is given, the layout's own style values apply, so the
    // margin also covers them.
    val resolvedShadow = shadow ?: layout.layoutInput.style.shadow
    val resolvedDrawStyle = drawStyle ?: layout.layoutInput.style.drawStyle

    // 位图四周的留白：阴影偏移与模糊范围、描边半宽，至少 2dp。
    val shadowBleed = if (resolvedShadow != null) {
        // Example: a shadow offset of (4, -6) with blur 2 gives max(4, 6) + 2 * 3 = 12 px.
        max(
            abs(resolvedShadow.offset.x),
            abs(resolvedShadow.offset.y)
        ) + resolvedShadow.blurRadius * 3
    } else 0f
    val strokeBleed = (resolvedDrawStyle as? Stroke)?.let { it.width / 2 } ?: 0f
    // Continuing the example with a 3 px stroke (half width 1.5) and 2dp = 4 px, bleed is
    // ceil(max(4, 12)) = 12.
    val bleed = ceil(max(2.dp.toPx(), max(shadowBleed, strokeBleed))).toInt()

    // The key holds the explicit arguments rather than the resolved ones. Bleed is part of the
    // key, so a density change that alters 2dp in pixels also changes the key.
    val key = CanvasTextKey(
        layout = layout,
        color = color,
        alpha = alpha,
        shadow = shadow,
        decoration = decoration,
        drawStyle = drawStyle,
        bleed = bleed
    )

    val bitmap = textCache.getOrPut(key) {
        renderShadowBitmap(
            layout = layout,
            bleed = bleed,
            scope = this,
            color = color,
            alpha = alpha,
            shadow = shadow,
            decoration = decoration,
            drawStyle = drawStyle
        )
    }

    // Shifting left and up by bleed places the content area, not the bitmap corner, at topLeft.
    drawImage(
        image = bitmap,
        topLeft = topLeft - Offset(bleed.toFloat(), bleed.toFloat()),
        blendMode = blendMode
    )
}

/**
 * 测量并缓存绘制 [text]。
 */
fun DrawScope.drawText(
    textMeasurer: TextMeasurer,
    text: String,
    topLeft: Offset = Offset.Zero,
    style: TextStyle = TextStyle.Default,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    size: Size = Size.Unspecified,
    blendMode: BlendMode = DrawScope.DefaultBlendMode,
    useCache: Boolean = isMaskEnabled()
) {
    if (!useCache) {
        drawText(
            textMeasurer = textMeasurer,
            text = text,
            topLeft = topLeft,
            style = style,
            overflow = overflow,
            softWrap = softWrap,
            maxLines = maxLines,
            size = size,
            blendMode = blendMode
        )
        return
    }

    // A missing dimension falls back to the room left in the canvas from topLeft. For example, a
    // 300 px wide canvas with topLeft.x 20 gives a max width of 280 and a min of 0.
    val unspecifiedWidth = size == Size.Unspecified || size.width.isNaN()
    val unspecifiedHeight = size == Size.Unspecified || size.height.isNaN()
    val width = if (unspecifiedWidth) this.size.width - topLeft.x else size.width
    val height = if (unspecifiedHeight) this.size.height - topLeft.y else size.height
    // A given size fixes both min and max, so a width of 100.4 becomes 101 for both. Negative room
    // is clamped to 0.
    val constraints = Constraints(
        minWidth = if (unspecifiedWidth) 0 else ceil(width).toInt().coerceAtLeast(0),
        minHeight = if (unspecifiedHeight) 0 else ceil(height).toInt().coerceAtLeast(0),
        maxWidth = ceil(width).toInt().coerceAtLeast(0),
        maxHeight = ceil(height).toInt().coerceAtLeast(0)
    )
    val layout = textMeasurer.measure(
        text = AnnotatedString(text),
        style = style,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        constraints = constraints,
        layoutDirection = layoutDirection,
        density = this
    )
    // Only layout, position and blend mode are passed, so color, shadow and decoration come from
    // the style inside the layout.
    drawText(
        layout = layout,
        topLeft = topLeft,
        blendMode = blendMode,
        useCache = true
    )
}

/**
 * 预渲染文本到位图，内容区四周预留 [bleed] 像素的空白。
 *
 * 使用 [CanvasDrawScope] 执行绘制。
 */
private fun renderShadowBitmap(
    layout: TextLayoutResult,
    bleed: Int,
    scope: DrawScope,
    color: Color,
    alpha: Float,
    shadow: Shadow?,
    decoration: TextDecoration?,
    drawStyle: DrawStyle?
): ImageBitmap {
    // With Visible overflow, text may extend past the laid-out size. The larger of the layout size
    // and the paragraph size is used so the bitmap does not crop it.
    val clipToOverflow = layout.layoutInput.overflow == TextOverflow.Visible
    val layoutWidth = if (clipToOverflow) {
        max(layout.size.width.toFloat(), layout.multiParagraph.width)
    } else {
        layout.size.width.toFloat()
    }
    val layoutHeight = if (clipToOverflow) {
        max(layout.size.height.toFloat(), layout.multiParagraph.height)
    } else {
        layout.size.height.toFloat()
    }
    // Each side is at least 1 px, since a bitmap with a zero dimension cannot be created.
    val contentWidth = ceil(layoutWidth).toInt().coerceAtLeast(1)
    val contentHeight = ceil(layoutHeight).toInt().coerceAtLeast(1)
    // Example: content of 120 x 40 with bleed 12 yields a 144 x 64 bitmap.
    val width = contentWidth + bleed * 2
    val height = contentHeight + bleed * 2

    val bitmap = ImageBitmap(width, height)
    val canvas = Canvas(bitmap)
    val ds = CanvasDrawScope()

    // Passing the caller's scope as the density keeps dp and sp conversions in the bitmap the same
    // as on screen.
    ds.draw(scope, scope.layoutDirection, canvas, Size(width.toFloat(), height.toFloat())) {
        // The Clear blend mode makes every pixel transparent, so only the text remains in the
        // bitmap.
        drawRect(Color.Transparent, blendMode = BlendMode.Clear)
        drawText(
            textLayoutResult = layout,
            color = color,
            // 原点放在内容区左上角，内容区四周预留 bleed padding。
            topLeft = Offset(bleed.toFloat(), bleed.toFloat()),
            alpha = alpha,
            shadow = shadow,
            textDecoration = decoration,
            drawStyle = drawStyle,
            blendMode = DrawScope.DefaultBlendMode
        )
    }

    return bitmap
}
