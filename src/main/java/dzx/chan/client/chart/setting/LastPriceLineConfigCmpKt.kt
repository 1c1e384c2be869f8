/*
 * Renders an editor panel for a last price line config with a visibility switch, a line width
 * selector and a restore-defaults button. The panel keeps no copy of the config. Every edit builds
 * a new config with copy() and passes it to onChange, so the screen changes only once the caller
 * stores that value and recomposes with it.
 */
package dzx.chan.client.chart.setting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.chan.client.chart.indicator.LastPriceLineConfig
import app.chan.client.mobile.MobileCompatibleText
import dzx.chan.client.userinfo.LineWidthSelector
import dzx.chan.client.userinfo.VSpacer

@Composable
fun LastPriceLineConfigCmp(
    lastPriceLineConfig: LastPriceLineConfig,
    onChange: (LastPriceLineConfig) -> Unit = ::ignoreConfigChange
) {
    val pickingColor = remember {
        mutableStateOf(Color.Transparent)
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(end = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider()
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label takes weight 1f, so it fills the free width and pushes the switch to the
            // row's end.
            MobileCompatibleText("显示", modifier = Modifier.weight(1f))
            // The switch is laid out in a 28 dp box and drawn at 0.65 scale, which keeps the row
            // compact.
            Switch(
                checked = lastPriceLineConfig.visible,
                onCheckedChange = {
                    onChange(lastPriceLineConfig.copy(visible = it))
                },
                modifier = Modifier.size(28.dp).scale(0.65f)
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            MobileCompatibleText("线宽", modifier = Modifier.weight(1f))
            // The label and the selector each take weight 1f, so they split the row width evenly.
            LineWidthSelector(
                lastPriceLineConfig.lineWidth,
                { onChange(lastPriceLineConfig.copy(lineWidth = it)) },
                Modifier.height(28.dp).weight(1f)
            )
        }
        HorizontalDivider(modifier = Modifier.padding(top = 4.dp))
        VSpacer(8.dp)
        // Restoring passes a freshly constructed config, so every field returns to its constructor
        // default, including fields this panel does not edit.
        RestoreDefaultButton(
            "最新价格线",
            onRestore = {
                onChange(
                    LastPriceLineConfig()
                )
            }
        )
    }

}

/**
 * This is the default for onChange. It drops each change, so without a handler the controls never
 * move.
 */
private fun ignoreConfigChange(config: LastPriceLineConfig) {
}
