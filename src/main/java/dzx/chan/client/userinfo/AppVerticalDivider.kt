/*
 * Draws a vertical divider with a Canvas that fills the parent's height and is exactly as wide as
 * the line. It is inset by the full padding at top and bottom and by half of it on each side.
 */
package dzx.chan.client.userinfo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DividerDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun AppVerticalDivider(
    padding: Dp = 8.dp,
    modifier: Modifier = Modifier,
    thickness: Dp = DividerDefaults.Thickness,
    color: Color = DividerDefaults.color
) {
    // 使用 Canvas 进行最简单的绘制
    Canvas(
        modifier = modifier
            .padding(start = padding / 2, top = padding, end = padding / 2, bottom = padding) // 左右各留一半边距
            .fillMaxHeight() // 填满父容器的高度
            .width(thickness) // 宽度等于厚度
    ) {
        // 在 Canvas 中间画一条线
        val dividerX = thickness.toPx() / 2f
        // The line runs down the horizontal centre of the canvas. For example, a thickness of 1 dp
        // puts x at 0.5 dp in pixels, so a stroke of 1 dp centred there spans the whole canvas
        // width.
        drawLine(
            color = color,
            start = Offset(dividerX, 0f), // 从顶部开始
            end = Offset(dividerX, size.height), // 到底部结束
            strokeWidth = thickness.toPx() // 线的粗细
        )
    }
}
