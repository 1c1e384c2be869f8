/*
 * Renders a settings panel for a SegmentDivergenceConfig, with explanatory text, switches, a MACD
 * area-ratio slider and a reset button. It keeps no state of its own: each control copies the
 * config it was given with one field changed and passes that copy to onChange. The caller must
 * store the copy and recompose with it, or the controls snap back to the old values.
 */
package dzx.chan.client.chart.setting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Slider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.chan.client.chart.indicator.SegmentDivergenceConfig
import dzx.chan.client.ext.TechnicalIndicators
import app.chan.client.mobile.MobileCompatibleText

import kotlin.math.roundToInt

@Composable
fun SegmentDivergenceConfigCmp(
    config: SegmentDivergenceConfig,
    onChange: (SegmentDivergenceConfig) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        MobileCompatibleText(
            "段背驰比较末笔与前一同向笔，走势背驰比较末段与前一同向段。" +
                    "有适配的内部中枢时，优先比较进入腿与离开腿。" +
                    "两者共用判定条件、评分和星级规则。"
        )
        MobileCompatibleText(
            "段背驰需同时开启“线段”和对应的“顶背/底背”；" +
                    "走势背驰需同时开启“走势”和对应的“顶背/底背”。",
            style = MaterialTheme.typography.bodySmall
        )

        // Giving the label weight 1f pushes the switch to the right edge; the other two switch
        // rows use the same layout.
        Row(verticalAlignment = Alignment.CenterVertically) {
            MobileCompatibleText("显示", Modifier.weight(1f))
            Switch(
                checked = config.visible,
                onCheckedChange = {
                    onChange(config.copy(visible = it))
                }
            )
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            MobileCompatibleText("显示候选（可撤销）", Modifier.weight(1f))
            Switch(
                checked = config.showCandidates,
                onCheckedChange = {
                    onChange(config.copy(showCandidates = it))
                }
            )
        }

        MobileCompatibleText("MACD 面积比阈值：${TechnicalIndicators.formatNumber(config.areaRatio, 2)}")
        // The coercion only affects what is shown. A stored ratio outside 0.5 to 1 puts the thumb
        // at the nearest end, and the config stays unchanged until the user drags.
        Slider(
            value = config.areaRatio.toFloat().coerceIn(0.5f, 1f),
            onValueChange = {
                val snapped = (it * 100).roundToInt() / 100.0
                onChange(config.copy(areaRatio = snapped))
            },
            valueRange = 0.5f..1f,
            steps = 9
        )
        MobileCompatibleText(
            "末笔或末段的同向 MACD 柱面积须低于比较腿面积 × 阈值。阈值不是胜率。",
            style = MaterialTheme.typography.bodySmall
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            MobileCompatibleText("同时要求 DIF 极值减弱", Modifier.weight(1f))
            Switch(
                checked = config.requireDif,
                onCheckedChange = {
                    onChange(config.copy(requireDif = it))
                }
            )
        }

        MobileCompatibleText(
            "候选：端点已有分型，所属线段或走势尚未锁定。" +
                    "已确认：所属结构的端点已锁定。图标位置与实际确认时间分别记录。",
            style = MaterialTheme.typography.bodySmall
        )

        TextButton(
            onClick = {
                onChange(SegmentDivergenceConfig())
            }
        ) {
            MobileCompatibleText("恢复默认")
        }
    }
}
