/*
 * Shows a modal color picker dialog made of a grid of 64 opaque swatches, an opacity slider and a
 * preview box. It edits a local draft color rather than the caller's value, and hands the draft
 * back only when the confirm button is pressed. The private extension functions at the end are the
 * only writers of that draft, so every change goes through setColor. Swatch picks keep the draft's
 * current alpha and slider moves keep its RGB, so hue and opacity can be set in either order.
 */
package dzx.chan.client.userinfo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.theme.AppPopupStyle

/**
 * Visibility is owned by the caller: the dialog exists only while visible is true. Confirm only
 * calls onColorChange and does not call onDismiss, so the caller must set visible to false itself
 * if confirming should close the dialog. The size parameter is not read in the body.
 */
@Composable
fun ColorPicker(
    visible: Boolean = false,
    color: Color,
    onColorChange: (Color) -> Unit,
    onDismiss: () -> Unit = {},
    size: Dp = 24.dp,
    modifier: Modifier = Modifier,
) {
    // 关键标签：Compose 颜色选择对话框
    // 局部状态：
    // - currentColor：当前选择的颜色
    val currentColor = remember { mutableStateOf(color) }

    // remember has no keys, so the draft would otherwise keep its first value for the life of this
    // composable. The effect reruns whenever visible or color changes and copies the incoming
    // color into the draft while the dialog is shown. This discards unconfirmed edits each time
    // the dialog is reopened or the caller passes a new color.
    LaunchedEffect(visible, color) {
        if (visible) {
            currentColor.setColor(color)
        }
    }

    // Back press reaches onDismissRequest, but tapping outside does not, because
    // dismissOnClickOutside is false in the properties below.
    if (visible) {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                // 关键标签：确定按钮，将选中颜色应用于外部
                Button(
                    onClick = {
                        onColorChange(currentColor.getColor())
                    },
                    content = ColorPickerLambdas.confirmButtonLambda
                )
            },

            modifier = modifier
                .border(AppPopupStyle.border, AppPopupStyle.shape),
            dismissButton = {
                // 关键标签：关闭按钮
                Button(
                    onClick = onDismiss,
                    content = ColorPickerLambdas.closeButtonLambda
                )
            },
            title = ColorPickerLambdas.titleLambda,
            text = {
                // 颜色网格：快速选择常用颜色
                // 关键标签：常用颜色网格（8 × 8）
                // 颜色网格：按行从上到下、从左到右排列
                // 且当前颜色在网格中将被高亮显示
                Column(
                    modifier = Modifier
                        .background(Color.Black)
                        .padding(16.dp)
                        .width(300.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Holds 64 entries, eight per row, all fully opaque, so opacity comes only
                    // from the slider. The order here is the on-screen order, filled row by row
                    // from the top left.
                    val colors = listOf(
                        // 第一行
                        Color.White,
                        Color(0xFFF5F5F5),
                        Color(0xFFE0E0E0),
                        Color(0xFFBDBDBD),
                        Color(0xFF9E9E9E),
                        Color(0xFF757575),
                        Color(0xFF616161),
                        Color(0xFF424242),

                        // 第二行
                        Color(0xFFFFCDD2),
                        Color(0xFFFFE0B2),
                        Color(0xFFFFF9C4),
                        Color(0xFFC8E6C9),
                        Color(0xFFB2DFDB),
                        Color(0xFFB2EBF2),
                        Color(0xFFBBDEFB),
                        Color(0xFFD1C4E9),

                        // 第三行
                        Color(0xFFEF9A9A),
                        Color(0xFFFFCC80),
                        Color(0xFFFFF59D),
                        Color(0xFFA5D6A7),
                        Color(0xFF80CBC4),
                        Color(0xFF80DEEA),
                        Color(0xFF90CAF9),
                        Color(0xFFB39DDB),

                        // 第四行
                        Color(0xFFEF5350),
                        Color(0xFFFFA726),
                        Color(0xFFFFEE58),
                        Color(0xFF66BB6A),
                        Color(0xFF26A69A),
                        Color(0xFF26C6DA),
                        Color(0xFF42A5F5),
                        Color(0xFF7E57C2),

                        // 第五行
                        Color(0xFFE53935),
                        Color(0xFFFB8C00),
                        Color(0xFFFDD835),
                        Color(0xFF43A047),
                        Color(0xFF00897B),
                        Color(0xFF00ACC1),
                        Color(0xFF1E88E5),
                        Color(0xFF5E35B1),

                        // 第六行
                        Color(0xFFC62828),
                        Color(0xFFE65100),
                        Color(0xFFF57F17),
                        Color(0xFF2E7D32),
                        Color(0xFF00796B),
                        Color(0xFF0097A7),
                        Color(0xFF1565C0),
                        Color(0xFF512DA8),

                        // 第七行
                        Color(0xFFB71C1C),
                        Color(0xFFBF360C),
                        Color(0xFFFF6F00),
                        Color(0xFF1B5E20),
                        Color(0xFF00695C),
                        Color(0xFF006064),
                        Color(0xFF0D47A1),
                        Color(0xFF311B92),

                        // 第八行
                        Color(0xFFC2185B),
                        Color(0xFF795548),
                        Color(0xFF455A64),
                        Color(0xFF212121),
                        Color.Black,
                        Color(0xFF1A237E),
                        Color(0xFF4A148C),
                        Color(0xFF880E4F),
                    )
                    // 关键标签：网格布局：每行 8 个颜色，共 8 行
                    val columns = 8
                    // The loops below read exactly rows × columns = 64 slots, which matches the
                    // list length. Changing either count without resizing the list leaves slots
                    // empty or colors unshown.
                    val rows = 8
                    for (row in 0 until rows) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top

                        ) {
                            // 每行 8 个颜色
                            for (col in 0 until columns) {
                                // Row-major index. For example, row 2, col 3 gives 2 × 8 + 3 = 19,
                                // the fourth color of the third row.
                                val colorIndex = row * columns + col
                                // Keeps indexing inside the list if it ever holds fewer than 64
                                // colors. Missing slots are simply skipped, and SpaceBetween then
                                // spreads the remaining boxes across the row.
                                if (colorIndex < colors.size) {
                                    val colorOption = colors[colorIndex]
                                    // Both sides are forced to alpha 1 before comparing. A swatch
                                    // therefore stays highlighted after the slider lowers opacity.
                                    // For example, a draft equal to a swatch at 40% alpha still
                                    // matches that swatch.
                                    val isSelected = colorOption.copy(alpha = 1f) == currentColor.getColor().copy(alpha = 1f)
                                    // 关键标签：颜色色块，点击后选中该颜色并保留当前透明度

                                    Box(
                                        modifier = Modifier
                                            .size(33.dp)
                                            .background(colorOption)
                                            .border(
                                                width = 2.dp,
                                                color = if (isSelected) Color.White else Color.Transparent,
                                                shape = RectangleShape
                                            )
                                            .clickable {
                                                // Writing the draft recomposes this dialog, which
                                                // moves the white border, repaints the preview and
                                                // leaves the slider where it was.
                                                currentColor.selectSwatch(colorOption)
                                            },
                                    )
                                }
                            }
                        }
                        // Added after every row, including the last, so the 16dp gap below sits on
                        // top of this 4dp.
                        Spacer(modifier = Modifier.height(4.dp))
                    }

                    // 透明度控制：实时更新当前预览色
                    Spacer(modifier = Modifier.height(16.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        MobileCompatibleText("不透明度(%)"
                            , Modifier.weight(1f),
                            color = Color.White,
                            fontSize = 14.sp)
                        // Truncates rather than rounds. An alpha of 0.555 shows as 55%, and only
                        // exactly 1.0 shows 100%.
                        MobileCompatibleText("${(currentColor.getColor().alpha * 100).toInt()}%"
                            , Modifier.width(50.dp),
                            color = Color.White,
                            fontSize = 14.sp)
                    }
                    // The preview box and the slider both read the draft. Slider changes therefore
                    // repaint the preview on every drag step, before anything is confirmed.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 颜色预览
                        Box(
                            modifier = Modifier
                                .size(36.dp, 44.dp)
                                .background(currentColor.getColor())
                                .border(1.dp, Color.White.copy(alpha = 0.72f), RectangleShape)
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        // 透明度调节
                        Slider(
                            value = currentColor.getColor().alpha,
                            onValueChange = { currentColor.setAlpha(it) },
                            modifier = Modifier.weight(1f),
                            valueRange = 0f..1f,
                            colors = SliderDefaults.colors(
                                thumbColor = Color.White,
                                activeTrackColor = Color(0xFFFF9800),
                                inactiveTrackColor = Color.Gray,
                            ),
                        )
                    }
                }
            },
            shape = AppPopupStyle.shape,
            containerColor = AppPopupStyle.containerColor,
            titleContentColor = MaterialTheme.colorScheme.onSurface,
            textContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
            tonalElevation = AppPopupStyle.smallSpacing,
            properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false),
        )
    }
}

/**
 * The two helpers below read and write the state's value directly. Writing it schedules
 * recomposition of every reader in the dialog.
 */
private fun MutableState<Color>.getColor(): Color = this.value

/**
 * The single write point for the draft. It is used by the resync effect, swatch selection and the
 * slider.
 */
private fun MutableState<Color>.setColor(color: Color) {
    this.value = color
}

// 选中色块：沿用当前透明度
private fun MutableState<Color>.selectSwatch(swatch: Color){
    // Only the RGB of the swatch is taken. For example, with the draft at alpha 0.5, clicking an
    // opaque swatch yields that swatch at 0.5.
    setColor( swatch.copy(alpha = getColor().alpha) )
}

private fun MutableState<Color>.setAlpha(alpha: Float) {
    // The slider's valueRange limits alpha to 0..1, so the copy always stays a valid color. RGB is
    // kept from the current draft.
    setColor(getColor().copy(alpha = alpha))
}
