/*
 * Shows a settings panel for the chart crosshair, with a visibility switch, a color swatch that
 * opens a color picker dialog, a line width selector and a restore-defaults button. The panel
 * keeps no copy of the configuration: every control builds a new CrosshairConfig with copy and
 * passes it to onChange, so the caller must pass the result back in before the controls show the
 * change. The only local state is whether the picker dialog is open and which color it starts
 * from.
 */
package dzx.chan.client.chart.setting

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp
import app.chan.client.chart.indicator.CrosshairConfig
import app.chan.client.mobile.MobileCompatibleText
import dzx.chan.client.userinfo.ColorPicker as ColorPickerDialog
import dzx.chan.client.userinfo.LineWidthSelector
import dzx.chan.client.userinfo.VSpacer

/**
 * 十字线配置面板
 *
 * 用于配置图表的十字线（crosshair）显示样式，包括：
 * - 显示: 设置十字线的显示与消失
 * - 颜色: 设置十字线的显示颜色
 * - 线宽: 设置十字线线的粗细
 *
 * @param crosshairConfig 十字线配置数据
 * @param onChange 配置变化回调函数，接收新的CrosshairConfig
 */

@Preview(
    showBackground = true,
    name = "CrosshairConfigProvider"
)
/**
 * The preview takes only the first sample config from the provider, and the no-op onChange default
 * lets it render without a handler.
 */
@Composable
fun CrosshairConfigCmp(
    @PreviewParameter(CrosshairConfigPreviewProvider::class, limit = 1) crosshairConfig: CrosshairConfig,
    onChange: (CrosshairConfig) -> Unit = {}
) {
    // Shared start padding keeps the three row labels aligned.
    val panelHorizontalPadding = 16.dp

    // 大于 0 时显示颜色选择弹窗
    var colorFlag by remember { mutableStateOf(0) }
    // Initial value is never shown, because the click handler overwrites it before the dialog can
    // open.
    var currentColor by remember { mutableStateOf(Color.Transparent) }

    Column(
        modifier = Modifier.fillMaxSize().padding(end = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        HorizontalDivider()
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = panelHorizontalPadding),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            MobileCompatibleText("显示", Modifier.weight(1F))
            // The switch is controlled: checked comes from crosshairConfig, so toggling it changes
            // nothing visible until the caller returns the updated config.
            Switch(
                checked = crosshairConfig.visible,
                onCheckedChange = { onChange(crosshairConfig.copy(visible = it)) },
                modifier = Modifier.size(28.dp).scale(0.65f)
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = panelHorizontalPadding),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            MobileCompatibleText("颜色", Modifier.weight(1F))
            Box(
                modifier = Modifier.size(28.dp)
                    .background(crosshairConfig.color)
                    .clickable {
                        // The color is captured before the flag is raised, so the dialog opens on
                        // the current crosshair color.
                        currentColor = crosshairConfig.color
                        colorFlag = 1
                    }
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = panelHorizontalPadding),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label and the selector both have weight 1F, so they split the row width equally.
            MobileCompatibleText("线宽", Modifier.weight(1F))
            // 线宽选择
            LineWidthSelector(
                crosshairConfig.lineWidth,
                onChange = { onChange(crosshairConfig.copy(lineWidth = it)) },
                Modifier.height(28.dp).weight(1F)
            )
        }
        HorizontalDivider(modifier = Modifier.padding(top = 4.dp))
        VSpacer(8.dp)
        // Restoring passes a freshly constructed CrosshairConfig, resetting visibility, color and
        // width in one call.
        RestoreDefaultButton(
            indicatorName = "十字线",
            onRestore = { onChange(CrosshairConfig()) }
        )

        // The dialog is composed only while the flag is positive, so visible is always true here.
        // Both confirming and dismissing set the flag to 0, which removes the dialog.
        if (colorFlag > 0) {
            ColorPickerDialog(
                visible = colorFlag > 0,
                color = currentColor,
                onColorChange = { color ->
                    onChange(crosshairConfig.copy(color = color))
                    colorFlag = 0
                },
                onDismiss = { colorFlag = 0 }
            )
        }
    }
}
