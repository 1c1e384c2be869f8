/*
 * Click callback that writes its fixed screen into the shared state on every invocation.
 */
package app.chan.client

import androidx.compose.runtime.MutableState
import dzx.chan.client.screen.AppScreen

internal class SetScreenAction(
    private val screen: AppScreen,
    private val state: MutableState<AppScreen>,
) : () -> Unit {
    override fun invoke() {
        state.value = screen
    }
}
