/*
 * Wraps Material 3 Text behind one app-wide composable. The String overload turns its text into an
 * AnnotatedString and forwards every other argument, in the same order, to the AnnotatedString
 * overload, which hands them all unchanged to Text, so both entry points render alike. The input
 * modifier returns its receiver as is and adds no behaviour.
 */
package app.chan.client.mobile

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

/** The app's text composable, shared by the desktop and mobile layouts. */
@Composable
fun MobileCompatibleText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTextStyle.current,
) = MobileCompatibleText(AnnotatedString(text), modifier, color, fontSize, fontWeight, textAlign, lineHeight, overflow, softWrap, maxLines, style)

/**
 * The String overload always passes every argument, so these defaults apply only to callers that
 * pass an AnnotatedString directly; keep them equal to the String overload's or the two entry
 * points render differently.
 */
@Composable
fun MobileCompatibleText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTextStyle.current,
) {
    // Each parameter reaches Text unchanged; Text lets the explicit color, size, weight, alignment
    // and line height override style only where they are specified.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        textAlign = textAlign,
        lineHeight = lineHeight,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        style = style,
    )
}

/** Text-input behaviour of phones (soft keyboard, input hints); a desktop keyboard needs none. */
fun Modifier.mobileTextInput(): Modifier = this
