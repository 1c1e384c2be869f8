/*
 * Renders a rounded badge that shows a signal code as text. The code picks the market up or down
 * color, or a neutral color, from the signal type. The lifecycle status can grey the badge out or
 * dash its border. The composable works out the colors and hands them to a DrawScope helper, which
 * paints the border behind the text over a faint fill. A separate lookup turns status strings into
 * Chinese labels.
 */
package dzx.chan.client.userinfo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.theme.marketColorMode

/**
 * These are the same three status strings that localizeStatus recognizes.
 */
val statuses: List<String> = listOf("CONFIRMED", "CANDIDATE", "INVALIDATED")

@Composable
fun TradePointSignalBadge(
    signalType: String,
    lifecycleStatus: String? = "LEGACY",
    modifier: Modifier = Modifier.size(40.dp, 34.dp),
    fontSize: TextUnit = 12.sp,
) {
    val normalizedSignal = signalType.uppercase()
    // The match uses an uppercased copy, so "1b" is colored like "1B", but the badge still shows
    // signalType as given; any other code gets the neutral color.
    val baseColor = when (normalizedSignal) {
        "1B", "2B", "3B" -> MaterialTheme.marketColorMode.up
        "1S", "2S", "3S" -> MaterialTheme.marketColorMode.down
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    // INVALIDATED overrides the signal color, while null or the default "LEGACY" keep the base
    // color.
    val contentColor = if (lifecycleStatus == "INVALIDATED") {
        MaterialTheme.colorScheme.onSurfaceVariant
    } else {
        baseColor
    }
    // Only CANDIDATE gets a dashed border; every other status, null included, draws solid.
    val dashed = lifecycleStatus == "CANDIDATE"
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier = modifier
            .background(contentColor.copy(alpha = 0.08f), shape)
            .drawBehind {
                drawSignalBorder(color = contentColor, dashed = dashed)
            },
        contentAlignment = Alignment.Center,
    ) {
        MobileCompatibleText(text = signalType, color = contentColor, fontSize = fontSize, fontWeight = FontWeight.Bold)
    }
}

private fun DrawScope.drawSignalBorder(color: Color, dashed: Boolean) {
    val stroke = 1.dp.toPx()
    // The stroke is centered on the path, so it is inset by half its width to stay inside the
    // bounds. At density 1, a 40x34 box draws at (0.5, 0.5) with size 39x33.
    val inset = stroke / 2f
    drawRoundRect(
        color = color.copy(alpha = 0.75f),
        topLeft = Offset(inset, inset),
        size = Size(
            width = (size.width - stroke).coerceAtLeast(0f),
            height = (size.height - stroke).coerceAtLeast(0f),
        ),
        cornerRadius = CornerRadius(8.dp.toPx(), 8.dp.toPx()),
        style = Stroke(
            width = stroke,
            pathEffect = if (dashed) PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()), 0f) else null,
        ),
    )
}

/**
 * The match is case-sensitive, and any unlisted status, including "LEGACY", yields null.
 */
fun localizeStatus(status: String): String? = when (status) {
    "CONFIRMED" -> "已确认"
    "CANDIDATE" -> "待确认"
    "INVALIDATED" -> "已失效"
    else -> null
}
