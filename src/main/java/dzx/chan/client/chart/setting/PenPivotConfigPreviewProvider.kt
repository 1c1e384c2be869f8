package dzx.chan.client.chart.setting

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import app.chan.client.chart.indicator.PenPivotConfig
import kotlin.sequences.Sequence

/**
 * [PenPivotConfig] 的 Compose 预览提供器
 */
class PenPivotConfigPreviewProvider : PreviewParameterProvider<PenPivotConfig> {
    /**
     * Eight samples alternating drawPivot; text size steps by ten, from 0 at index 0 to 70.
     */
    override val values: Sequence<PenPivotConfig> =
        Array(8) {
            PenPivotConfig(
                drawPivot = it % 2 == 0,
                pivotTextSize = it * 10,
            )
        }.asSequence()
}
