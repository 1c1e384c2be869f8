/*
 * Defines a label for multi-level linked windows and a plain tooltip that reuses that same label
 * lambda, so both show identical text from one definition.
 */
package chan.client.chart

import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import app.chan.client.mobile.MobileCompatibleText

private object LayoutWindowSelectorLambdas {
    val labelLambda: @Composable () -> Unit = {
        MobileCompatibleText(text = "多级别联动")
    }

    val tooltipLambda: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = labelLambda)
    }
}
