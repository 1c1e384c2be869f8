/*
 * On disposal, invokes whatever lambda the state holds at that moment, not at creation.
 */
package dzx.chan.client.userinfo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class DisposeCallback(
    private val callback: State<() -> Unit>
) : DisposableEffectResult {

    override fun dispose() {
        callback.value.invoke()
    }
}
