package dzx.chan.client.chart.setting

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import app.chan.client.chart.indicator.PenConfig
import kotlin.sequences.Sequence

class PenConfigPreviewProvider : PreviewParameterProvider<PenConfig> {
    /**
     * Eight samples: even indices turn both flags on; index 3 gives widths 3 and 3, max 13.
     */
    override val values: Sequence<PenConfig> =
        Array(8) {
            PenConfig(
                drawHighestAndLowestPrice = it % 2 == 0,
                fixedWidth = it % 2 == 0,
                commonWidth = it.toFloat(),
                minWidth = it.toFloat(),
                maxWidth = it.toFloat() + 10,
            )
        }.asSequence()
}
