package dzx.chan.client.chart.setting

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import app.chan.client.chart.indicator.SegmentConfig
import kotlin.sequences.Sequence

class SegmentConfigPreviewProvider : PreviewParameterProvider<SegmentConfig> {
    /**
     * Eight samples with half-step widths: index 3 gives width 1.5; even indices enable both
     * flags.
     */
    override val values: Sequence<SegmentConfig> =
        Array(8) {
            SegmentConfig(
                textLabelVisible = it % 2 == 0,
                spaceDamageEnabled = it % 2 == 0,
                lineWidth = it.toFloat() / 2,
            )
        }.asSequence()
}
