/*
 * Provides reusable composable lambdas: two draw a fixed Text label inside a RowScope, and the
 * third draws nothing.
 */
package app.chan.client.monitor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private object MonitorEditorLambdas {
    val refreshButtonLambda: @Composable RowScope.() -> Unit = { Text("重新读取证券") }
    val snapshotLabelLambda: @Composable RowScope.() -> Unit = { Text("配置快照") }
    val placeholderLambda: @Composable () -> Unit = {}
}
