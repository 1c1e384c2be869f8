/*
 * Compose dispose result that, when its effect leaves, releases this owner from the selection
 * holder, if one was given.
 */
package chan.client.chart

import androidx.compose.runtime.DisposableEffectResult
import dzx.chan.client.chart.explanation.SelectionHolder

class CallbackDisposable(
    private val selection: SelectionHolder?,
    private val owner: Any,
) : DisposableEffectResult {
    override fun dispose() {
        selection?.releaseOwner(owner)
    }
}
