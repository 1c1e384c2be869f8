/*
 * Click handler that binds one security with flag, onSelect and queryState and hands all four to
 * selectSecurityState when invoked.
 */
package dzx.chan.client.userinfo

import androidx.compose.runtime.MutableState
import dzx.chan.client.model.Security

internal class SelectSecurityAction(
    private val security: Security,
    private val flag: Boolean,
    private val onSelect: (Security) -> Unit,
    private val queryState: MutableState<String>,
) : () -> Unit {
    fun runSelect() {
        selectSecurityState(flag, onSelect, queryState, security)
    }

    override fun invoke() {
        runSelect()
    }
}
