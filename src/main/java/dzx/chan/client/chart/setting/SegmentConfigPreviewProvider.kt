package dzx.chan.client.chart.setting

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import app.chan.client.chart.indicator.SegmentConfig
import kotlin.sequences.Sequence

class SegmentConfigPreviewProvider : PreviewParameterProvider<SegmentConfig> {
    /**
     * Eight samples with half-step widths: index 3 gives widths 1.5 and 1.5, max 11.5; even
     * indices enable both flags.
     */
    override val values: Sequence<SegmentConfig> =
        Array(8) {
            SegmentConfig(
                drawHighestAndLowestPrice = it % 2 == 0,
                fixedWidth = it % 2 == 0,
                commonWidth = it.toFloat() / 2,
                minWidth = it.toFloat() / 2,
                maxWidth = it.toFloat() / 2 + 10,
            )
        }.asSequence()
}
