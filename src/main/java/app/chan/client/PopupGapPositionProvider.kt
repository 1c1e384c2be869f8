/*
 * Places a popup beside its anchor with a fixed gap, trying the right side, then the left, then
 * pinning it to the window's right edge, and centres it vertically on the anchor within the
 * window; layoutDirection is ignored.
 */
package app.chan.client

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/** 让弹出内容与锚点保持固定间隙：优先放在右侧，放不下时放在左侧，并在窗口内垂直居中对齐锚点。 */
internal class PopupGapPositionProvider(
    private val gap: Int,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val rightSide = anchorBounds.right + gap
        val leftSide = anchorBounds.left - popupContentSize.width - gap
        val x = when {
            // Example: anchor right 100, gap 8, popup width 50, window width 200 gives rightSide
            // 108, which ends at 158 ≤ 200, so x = 108.
            rightSide + popupContentSize.width <= windowSize.width -> rightSide
            leftSide >= 0 -> leftSide
            else -> (windowSize.width - popupContentSize.width).coerceAtLeast(0)
        }
        // The inner coerceAtLeast(0) keeps the range valid when the popup is taller than the
        // window, because coerceIn throws if max < min.
        val y = (anchorBounds.top + (anchorBounds.height - popupContentSize.height) / 2)
            .coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0))
        return IntOffset(x, y)
    }
}
