/*
 * Lays out a chart's main content above an optional secondary area. With no fixed fraction, both
 * go into a draggable vertical split pane that starts at initialPrimaryPercentage. With a fixed
 * fraction, the layout is either the main content alone or a weighted Column.
 */
package dzx.chan.client.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dzx.chan.client.chart.enum.Orientation2
import dzx.chan.client.ui.split.splitPane

/**
 * hasSecondary and initialPrimaryPercentage each matter on only one path: hasSecondary only when
 * fixedSecondaryFraction is set, and initialPrimaryPercentage only when it is null. The split pane
 * always receives second.
 */
@Composable
fun ChartVerticalPanels(
    modifier: Modifier,
    initialPrimaryPercentage:Float,
    fixedSecondaryFraction:Float?,
    hasSecondary: Boolean,
    first:@Composable()()->Unit,
    second: @Composable ()->Unit
){
    if(fixedSecondaryFraction == null){
        // 未固定比例时使用可调整的分割面板
        splitPane(
            orientation = Orientation2.Vertical,
            initialPrimaryPercentage = initialPrimaryPercentage,
            dividerThickness = 1.dp,
            first = first,
            second = second,
            modifier = modifier
        )
    }else{
        //--- 固定比例布局 ---
        if (!hasSecondary) {
            //--- 如果没有底部图表副图 ---
            Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // second is never composed here, so the main chart fills the whole area.
                first()
            }
        } else {
            //--- 有底部图表副图，且有固定比例 ---
            Column(
                modifier = modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 上方主图容器
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f - fixedSecondaryFraction), // 使用固定的比例
                    contentAlignment = Alignment.TopStart
                ) {
                    // The two weights sum to 1 and share the height left after the 1dp divider.
                    // For example, a fraction of 0.3 gives the main chart 0.7 of it and the
                    // secondary 0.3.
                    first()
                }

                // 分隔线
                HorizontalDivider(thickness = 1.dp, color = Color.Gray.copy(alpha = 0.3f))

                // 下方副图区域
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(fixedSecondaryFraction), // 使用固定的比例
                    contentAlignment = Alignment.TopStart
                ) {
                    // This box takes fixedSecondaryFraction of that remaining height.
                    second()
                }
            }
        }
    }
}
