/*
 * Function object that fixes flag, onSelect and queryState so callers pass only the chosen
 * security to selectSecurityState; invoke and confirm behave identically.
 */
package dzx.chan.client.userinfo

import androidx.compose.runtime.MutableState
import dzx.chan.client.model.Security

internal class ConfirmResultRef(
    private val flag: Boolean,
    private val onSelect: (Security) -> Unit,
    private val queryState: MutableState<String>,
) : (Security) -> Unit {
    fun confirm(security: Security) {
        selectSecurityState(flag, onSelect, queryState, security)
    }

    override fun invoke(security: Security) {
        confirm(security)
    }
}
