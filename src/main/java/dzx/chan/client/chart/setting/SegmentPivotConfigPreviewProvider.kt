package dzx.chan.client.chart.setting

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import app.chan.client.chart.indicator.SegmentPivotConfig
import kotlin.sequences.Sequence

/**
 * [SegmentPivotConfig] 的 Compose 预览提供器
 */
class SegmentPivotConfigPreviewProvider : PreviewParameterProvider<SegmentPivotConfig> {
    /**
     * Eight samples alternating drawPivot, with text size equal to the index, so 0 through 7.
     */
    override val values: Sequence<SegmentPivotConfig> =
        Array(8) {
            SegmentPivotConfig(
                drawPivot = it % 2 == 0,
                pivotTextSize = it,
            )
        }.asSequence()
}
