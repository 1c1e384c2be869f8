/*
 * Holds fixed text-label lambdas for the monitor screen, each shared as a single instance.
 */
package app.chan.client.monitor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object MonitorScreenComposables {
    /**
     * RowScope receivers fit row-scoped slots such as button content; deleteWatchLambda takes no
     * receiver.
     */
    internal val deleteTextLambda: @Composable RowScope.() -> Unit = {
        Text("\u5220\u9664")
    }

    internal val cancelTextLambda: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    internal val deleteWatchLambda: @Composable () -> Unit = {
        Text("\u5220\u9664\u76ef\u76d8")
    }
}
