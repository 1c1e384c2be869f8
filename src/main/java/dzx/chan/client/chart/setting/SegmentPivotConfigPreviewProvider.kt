package dzx.chan.client.chart.setting

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import app.chan.client.chart.indicator.SegmentPivotConfig
import kotlin.sequences.Sequence

/**
 * [SegmentPivotConfig] 的 Compose 预览提供器
 */
class SegmentPivotConfigPreviewProvider : PreviewParameterProvider<SegmentPivotConfig> {
    /**
     * Eight samples alternating visible, with border widths 1 to 4.
     */
    override val values: Sequence<SegmentPivotConfig> =
        Array(8) {
            SegmentPivotConfig(
                visible = it % 2 == 0,
                borderLineWidth = (it % 4 + 1).toFloat(),
            )
        }.asSequence()
}
