package app.chan.client.chart.indicator

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chan.client.mobile.MobileCompatibleText

// Popup that lays out chan element info: a title, then label and value rows, optionally scrollable.
@Composable
private fun ChanElementInfoPopup(
    info: ChanElementInfo?,
    modifier: Modifier = Modifier
) {
    // Null info shows no popup at all.
    if (info == null) return
    val popupColors = MaterialTheme.colorScheme
    val popupText = popupColors.onSecondaryContainer
    val popupBackground = popupColors.secondaryContainer.copy(alpha = 0.54f)
    val labelWidth = 60
    val charWidth = 10
    // Width is estimated, not measured: 60dp for the label plus 10dp per character of the longest
    // value. A longest value of 8 characters gives 140dp. With no rows it assumes 10 characters,
    // giving 160dp.
    val popupWidth = labelWidth + charWidth * (info.rows.maxOfOrNull { (_, value) -> value.length } ?: 10)
    Box(
        modifier = modifier
            .padding(4.dp)
            .widthIn(min = 120.dp, max = popupWidth.dp)
            .background(
                color = popupBackground,
                shape = RoundedCornerShape(4.dp)
            )
            .padding(horizontal = 6.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = if (info.scrollable) {
                // Scrollable info is capped at 360dp tall so long row lists scroll inside the
                // popup instead of growing it.
                Modifier
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState())
            } else {
                Modifier
            },
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            MobileCompatibleText(
                text = info.title,
                fontSize = 11.sp,
                color = popupText,
                fontWeight = FontWeight.Bold,
                lineHeight = 12.sp
            )
            info.rows.forEach { (label, value) ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    MobileCompatibleText(
                        text = "$label:",
                        fontSize = 11.sp,
                        color = popupText,
                        lineHeight = 12.sp
                    )
                    // Keeps a gap between label and value even when the value fills its space.
                    Spacer(Modifier.width(8.dp))
                    // The weighted value takes whatever width the label leaves, so long values
                    // wrap right-aligned rather than pushing the label out.
                    MobileCompatibleText(
                        text = value,
                        modifier = Modifier.weight(1f),
                        fontSize = 11.sp,
                        color = popupText,
                        textAlign = TextAlign.End,
                        lineHeight = 12.sp
                    )
                }
            }
        }
    }
}
