/*
 * Hides the favorite view through setFavoriteVisible on every run, and first clears the selected
 * ButtonRole to null unless keepSelection is true.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class ResetStateLambda(
    private val keepSelection: Boolean,
    private val selection: MutableState<ButtonRole?>,
    private val visible: MutableState<Boolean>
) {

    suspend fun  runReset(scope:CoroutineScope){
        if (!keepSelection) {
            setFavoriteSelection(selection, null)
        }
        setFavoriteVisible(visible, false)
    }

}
