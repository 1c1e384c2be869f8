package chan.client.chart

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.chan.client.mobile.MobileCompatibleText

// A settings row with a checkbox, colour swatches, a clickable title and an
// optional settings button.
@Composable
fun ChartConfigFormItem(
    title: String, checked: Boolean, colors: List<Color>, onCheckedChange: (Boolean) -> Unit,
    onSettingClick: (() -> Unit)? = null
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = checked,
                onCheckedChange = onCheckedChange
            )
            Column(
                modifier = Modifier.padding(
                    end = 8.dp
                ).width(40.dp).height(20.dp)
                    .border(1.dp, Color.DarkGray)
                    .clickable {
                        // Tapping the swatch toggles just like the checkbox. The new state shows
                        // only once the caller passes it back as checked.
                        onCheckedChange(!checked)
                    }
            ) {
                // An empty list leaves the tile as a bare outline and avoids dividing by zero
                // below.
                if(colors.isNotEmpty()){
                    // The colours share the 20dp tile height equally.
                    val perColorHeight = 20 / colors.size
                    // Integer division rounds down. Three colours get 6dp each and leave 2dp of
                    // the tile empty. More than 20 colours get 0dp and none show.
                    for (color in colors){
                        Box(modifier = Modifier.fillMaxWidth().height(perColorHeight.dp).background(color))
                    }
                }
            }
            // The title greys out when unchecked but stays clickable, so it can re-enable the
            // item.
            MobileCompatibleText(
                text = title,
                style = MaterialTheme.typography.bodyMedium,
                color = if(checked) Color.Unspecified else Color.Gray,
                modifier = Modifier.clickable {
                    onCheckedChange(!checked)
                }
            )
        }
        // The button appears only when a callback is given. SpaceBetween pushes it to the row's
        // far end.
        if (onSettingClick != null) {
            IconButton(onClick = onSettingClick) {
                Icon(imageVector = Icons.Default.Settings, contentDescription = null)
            }
        }
    }
}
