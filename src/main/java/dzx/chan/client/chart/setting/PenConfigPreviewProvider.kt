/*
 * Builds eight PenConfig samples for Compose previews from array indices, so a preview can vary
 * label visibility, the space damage flag and line width together.
 */
package dzx.chan.client.chart.setting

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import app.chan.client.chart.indicator.PenConfig
import kotlin.sequences.Sequence

class PenConfigPreviewProvider : PreviewParameterProvider<PenConfig> {
    /**
     * Eight samples: even indices turn both flags on; index 3 gives width 3.
     */
    override val values: Sequence<PenConfig> =
        Array(8) {
            // Width equals the index, so it runs from 0 to 7, with zero width at index 0.
            PenConfig(
                textLabelVisible = it % 2 == 0,
                spaceDamageEnabled = it % 2 == 0,
                lineWidth = it.toFloat(),
            )
        }.asSequence()
}
