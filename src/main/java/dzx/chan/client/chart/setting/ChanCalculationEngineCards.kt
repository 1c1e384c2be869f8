/*
 * Renders the settings section for choosing the chan calculation engine: a heading, an
 * automatic-selection switch, a row of selectable engine cards and a description line.
 * ChanCalculationEngineCards resolves the effective engine through EngineOverride, decides which
 * card looks selected and forwards card clicks to onChange. Each CalculationEngineCard wraps a
 * CalculationEnginePreview, which draws a small zigzag line on a Canvas for that engine. While
 * EngineOverride.forceFull is set, the switch and all cards are disabled.
 */
package dzx.chan.client.chart.setting

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dzx.chan.client.chart.enum.ChanCalculationEngine
import dzx.chan.client.chart.enum.EngineOverride
import app.chan.client.mobile.MobileCompatibleText

@Composable
fun ChanCalculationEngineCards(
    selected: ChanCalculationEngine,
    automatic: Boolean,
    onAutomaticChange: (Boolean) -> Unit,
    onChange: (ChanCalculationEngine) -> Unit,
) {
    // Cards and the manual-mode description compare against this resolved value, not the raw
    // selected argument.
    val effectiveEngine = EngineOverride.resolveEngine(selected)
    Column(modifier = Modifier.fillMaxWidth()) {
        MobileCompatibleText("缠论计算引擎", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(12.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            MobileCompatibleText("按图表用途自动选择", modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface)
            // While forceFull is set the switch is disabled, so onAutomaticChange cannot fire,
            // though checked still mirrors automatic.
            Switch(
                checked = automatic,
                onCheckedChange = onAutomaticChange,
                enabled = !EngineOverride.forceFull,
                modifier = Modifier.semantics { contentDescription = "按图表用途自动选择" },
            )
        }
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth().selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(32.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Only entries whose visible flag is true get a card, and weight(1f) gives each card
            // an equal share of the width.
            ChanCalculationEngine.entries.filter { it.visible }.forEach { item ->
                CalculationEngineCard(
                    engine = item,
                    selected = (!automatic || EngineOverride.forceFull) && effectiveEngine == item,
                    enabled = !EngineOverride.forceFull,
                    modifier = Modifier.weight(1f),
                    onClick = { onChange(item) },
                )
            }
        }
        Spacer(Modifier.height(20.dp))
        // forceFull is tested first, so its message wins even when automatic is true; manual mode
        // falls back to the resolved engine's own description.
        val desc = when {
            EngineOverride.forceFull -> "启动恢复开关已强制使用全量计算。"
            automatic -> "仅历史行情使用全量计算，允许实时更新的图表使用增量计算。回测沿用记录设置。"
            else -> effectiveEngine.description
        }
        MobileCompatibleText(desc, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun CalculationEngineCard(
    engine: ChanCalculationEngine,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(4.dp)
    // Unselected cards get a faint outline at 22% alpha, so the selected card's primary border
    // stands out.
    val borderColor = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline.copy(alpha = 0.22f)
    Column(
        modifier = modifier.clip(shape).selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick),
    ) {
        CalculationEnginePreview(
            engine = engine,
            modifier = Modifier
                .fillMaxWidth()
                .height(98.dp)
                .border(2.dp, borderColor, shape)
                .padding(16.dp),
        )
        Spacer(Modifier.height(10.dp))
        MobileCompatibleText(engine.title, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun CalculationEnginePreview(engine: ChanCalculationEngine, modifier: Modifier) {
    val primary = MaterialTheme.colorScheme.primary
    val muted = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f)
    Canvas(modifier = modifier) {
        // COMPARE stacks two copies of the line, each half the height; every other engine draws
        // one row filling the area.
        val rowCount = if (engine == ChanCalculationEngine.COMPARE) 2 else 1
        val rowHeight = size.height / rowCount.toFloat()
        // Six levels give five segments, and each level is a fraction of the row height measured
        // down from the row's top.
        val levels = listOf(0.68f, 0.50f, 0.60f, 0.30f, 0.40f, 0.18f)
        repeat(rowCount) { row ->
            levels.dropLast(1).forEachIndexed { index, start ->
                val end = levels[index + 1]
                // 后两段始终高亮；增量引擎及对比模式第二行的前段使用弱化颜色
                val isLastSegment = index >= 3
                // For INCREMENTAL every row is inactive. For COMPARE only row 1 is inactive, so
                // row 0 is fully primary while row 1 dims segments 0 to 2.
                val active = engine != ChanCalculationEngine.INCREMENTAL && !(engine == ChanCalculationEngine.COMPARE && row == 1)
                val color = if (active || isLastSegment) primary else muted
                // With five segments, segment index spans x from width*index/5 to
                // width*(index+1)/5. For example, COMPARE row 1's first segment runs from y =
                // 1.68*rowHeight to 1.50*rowHeight, inside the lower half.
                drawLine(
                    color,
                    Offset(size.width * index / (levels.size - 1), rowHeight * (row + start)),
                    Offset(size.width * (index + 1) / (levels.size - 1), rowHeight * (row + end)),
                    strokeWidth = 3.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}
