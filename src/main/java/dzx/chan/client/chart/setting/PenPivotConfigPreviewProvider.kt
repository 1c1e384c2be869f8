package dzx.chan.client.chart.setting

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import app.chan.client.chart.indicator.PenPivotConfig
import kotlin.sequences.Sequence

/**
 * [PenPivotConfig] 的 Compose 预览提供器
 */
class PenPivotConfigPreviewProvider : PreviewParameterProvider<PenPivotConfig> {
    /**
     * Eight samples alternating visible, with border widths 1 to 4.
     */
    override val values: Sequence<PenPivotConfig> =
        Array(8) {
            PenPivotConfig(
                visible = it % 2 == 0,
                borderLineWidth = (it % 4 + 1).toFloat(),
            )
        }.asSequence()
}
