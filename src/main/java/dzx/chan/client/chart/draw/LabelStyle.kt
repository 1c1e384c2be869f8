/*
 * Shared label styling in one singleton: bold white 13.75sp text, three spacing gaps and a corner
 * radius in dp, with instance returning the object itself.
 */
package dzx.chan.client.chart.draw

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object LabelStyle {
    val instance get() = this
    val textStyle = TextStyle(
        color = Color.White,
        fontSize = 13.75.sp,
        fontWeight = FontWeight.Bold
    )

    val gapLarge = 5.dp
    val gapMedium = 2.5.dp
    val gapSmall = 3.75.dp
    val cornerRadius = 4.dp
}
