/*
 * Holds fixed composable slot lambdas for the explanation panel: a close icon and three text
 * labels drawn through MobileCompatibleText. Each object-level val is created once, so the same
 * instance is passed on every recomposition.
 */
package dzx.chan.client.chart.explanation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import app.chan.client.mobile.MobileCompatibleText

internal object ExplanationPanelLambdas {
    val closeIconLambda: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, "关闭成立依据")
    }

    /**
     * The RowScope receiver lets these label lambdas fill row content slots.
     */
    val basisLabelLambda: @Composable RowScope.() -> Unit = {
        MobileCompatibleText("成立依据")
    }

    val timeChangeLambda: @Composable RowScope.() -> Unit = {
        MobileCompatibleText("时间与变化")
    }

    val highlightAllLambda: @Composable RowScope.() -> Unit = {
        MobileCompatibleText("高亮全部证据")
    }
}
