/*
 * Holds composable lambdas created once as object vals so they can be passed as slot content;
 * headerLambda builds a title row whose refresh button reuses refreshIconLambda and calls
 * TradePointAlertViewModel.refresh.
 */
package dzx.chan.client.userinfo

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import app.chan.client.mobile.MobileCompatibleText

object TradePointAlertDialogLambdas {
    /**
     * The RowScope receiver matches content slots that take RowScope content, such as button
     * labels.
     */
    val closeLabelLambda: @Composable RowScope.() -> Unit = {
        closeLabel()
    }
    val refreshIconLambda: @Composable () -> Unit = {
        refreshIcon()
    }
    val headerLambda: @Composable () -> Unit = {
        header()
    }

    @Composable
    private fun RowScope.closeLabel() {
        MobileCompatibleText("关闭")
    }

    @Composable
    private fun refreshIcon() {
        Icon(imageVector = Icons.Outlined.Refresh, contentDescription = "刷新预警历史")
    }

    @Composable
    private fun header() {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            MobileCompatibleText("三类买卖点预警", fontWeight = FontWeight.Bold)
            // Weight 1f takes all leftover width, which pushes the refresh button to the right
            // edge.
            Spacer(modifier = Modifier.weight(1f))
            // Passing the stored val gives the button the same lambda reference on every
            // recomposition.
            IconButton(onClick = { TradePointAlertViewModel.refresh() }, content = refreshIconLambda)
        }
    }
}
