/*
 * Renders an integer editor as one row: a minus button, a single-line text field and a plus
 * button. The field keeps its own TextFieldValue so the caret and partly typed text survive
 * recomposition, and numbers go upward only through onValueChange, so the parent has to pass the
 * new number back as value. An effect keyed on value rebuilds the text whenever the parent's
 * number differs from what the text parses to. The buttons step from value, not from the visible
 * text, while typed input is cut down to digits and clamped to minValue..maxValue before it is
 * reported.
 */
package dzx.chan.client.userinfo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.chan.client.mobile.withMask

/**
 * 自定义整数输入框，左右两侧分布着减号按钮和加号按钮
 *
 * @param value 当前值
 * @param onValueChange 值变化回调
 * @param minValue 最小值
 * @param maxValue 最大值
 * @param modifier Modifier
 */
@Composable
fun IntegerInputField(
    value: Int,
    onValueChange: (Int) -> Unit,
    minValue: Int = Int.MIN_VALUE,
    maxValue: Int = Int.MAX_VALUE,
    modifier: Modifier = Modifier
) {
    // 使用 TextFieldValue 管理文本和光标
    var textFieldValue by remember {
        // remember has no key, so this state is built once from the first value; later values
        // reach it only through the effect below.
        mutableStateOf(
            TextFieldValue(
                text = value.toString(),
                selection = TextRange.Zero
            )
        )
    }

    // 当外部 value 变化时，更新 TextField 的显示内容
    LaunchedEffect(value) {
        // This runs only when value changes. If a parent echoes back the same number, the typed
        // text is kept, for example "05" after reporting 5. When value changes to a number the
        // text does not show, the text is rebuilt and the caret moves to the end.
        val newText = value.toString()
        // An empty field parses to null, so it never equals value and is refilled with the number
        // whenever value changes.
        if (textFieldValue.text.toIntOrNull() != value) {
            textFieldValue = TextFieldValue(
                text = newText,
                selection = TextRange(newText.length)
            )
        }
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 减号按钮 - 使用标准 IconButton
        Box(
            modifier = Modifier
                .border(
                    width = 1.dp,
                    color = MaterialTheme.colorScheme.outline
                )
                .fillMaxHeight(),
            contentAlignment = Alignment.TopStart
        ) {
            // The step starts from the value last passed in by the parent, so if the parent has
            // not yet applied an earlier report, a click steps from that older number.
            IconButton(
                onClick = {
                    if (value - 1 >= minValue) {
                        // At minValue the guard fails and the click does nothing.
                        val newValue = value - 1
                        onValueChange(newValue)
                        val newText = newValue.toString()
                        // The text is written here as well as reported, so the field shows the
                        // stepped number at once. When the parent passes it back, the effect finds
                        // that text and value agree and leaves this caret alone.
                        textFieldValue = TextFieldValue(
                            text = newText,
                            selection = TextRange(newText.length)
                        )
                    }
                },
                modifier = Modifier
                    .width(26.dp)
                    .fillMaxHeight()
            ) {
                Icon(imageVector = Icons.Filled.Remove, contentDescription = null)
            }
        }

        // 中间输入框
        BasicTextField(
            value = textFieldValue,
            onValueChange = { newValue: TextFieldValue ->
                // 只保留数字字符
                val filteredText = newValue.text.filter { it.isDigit() }
                textFieldValue = if (filteredText == newValue.text) newValue else TextFieldValue(
                    text = filteredText,
                    selection = TextRange(filteredText.length)
                )

                if (filteredText.isNotBlank()) {
                    // 解析失败时忽略，保留当前文本
                    runCatching {
                        // Only digits reach this point. Pasting "1a2" leaves "12" with the caret
                        // at the end, while input that needed no filtering keeps its own caret. A
                        // digit string beyond Int range, such as "3000000000", makes toInt throw.
                        // runCatching swallows that, so nothing is reported and the text stays as
                        // typed.
                        val newIntValue = filteredText.toInt()
                        // In range, the text stays exactly as typed, so "007" stays on screen
                        // while 7 is reported, because the effect sees that "007" parses to 7.
                        if (newIntValue in minValue..maxValue) {
                            onValueChange(newIntValue)
                        } else {
                            // 超出范围时，重置为有效范围内的值
                            val coercedValue = newIntValue.coerceIn(minValue, maxValue)
                            // For example, with maxValue 100, typing "150" reports 100 and
                            // replaces the text with "100", with the caret at the end.
                            onValueChange(coercedValue)
                            val coercedText = coercedValue.toString()
                            textFieldValue = TextFieldValue(
                                text = coercedText,
                                selection = TextRange(coercedText.length)
                            )
                        }
                    }
                }
            },
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .background(MaterialTheme.colorScheme.surface)
                .border(
                    width = 1.dp,
                    color = MaterialTheme.colorScheme.outline,
                    shape = RectangleShape
                )
                .padding(horizontal = 8.dp)
                .withMask(),
            singleLine = true,
            textStyle = MaterialTheme.typography.bodyMedium.copy(
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center
            ),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.Center) {
                    // The decoration box only centres the inner field, so the field has no
                    // placeholder or label of its own.
                    innerTextField()
                }
            }
        )

        // 加号按钮 - 使用标准 IconButton
        Box(
            modifier = Modifier
                .border(
                    width = 1.dp,
                    color = MaterialTheme.colorScheme.outline
                )
                .fillMaxHeight(),
            contentAlignment = Alignment.TopStart
        ) {
            IconButton(
                onClick = {
                    if (value + 1 <= maxValue) {
                        // At maxValue the guard above fails and nothing is reported, which mirrors
                        // the minus button.
                        val newValue = value + 1
                        onValueChange(newValue)
                        val newText = newValue.toString()
                        // This mirrors the minus button: the text updates at once, and the caret
                        // sits after the last digit.
                        textFieldValue = TextFieldValue(
                            text = newText,
                            selection = TextRange(newText.length)
                        )
                    }
                },
                modifier = Modifier
                    .width(26.dp)
                    .fillMaxHeight()
            ) {
                Icon(imageVector = Icons.Filled.Add, contentDescription = null)
            }
        }
    }
}
