/*
 * Defines the intraday period label in MaterialTheme's bodySmall typography, which is read during
 * composition, so the label follows the current theme.
 */
package chan.client.chart

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import app.chan.client.mobile.MobileCompatibleText

private object PeriodSelectorLambdas {
    val intradayLabelLambda: @Composable () -> Unit = {
        MobileCompatibleText(
            text = "分时",
            style = MaterialTheme.typography.bodySmall
        )
    }
}
