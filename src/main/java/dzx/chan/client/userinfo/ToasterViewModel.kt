/*
 * Keeps the current toast in one process-wide StateFlow. Each show function wraps its text in a
 * ToastMessage variant, and showMessage copies that variant's message, type and duration into the
 * state, replacing whatever was shown before. Observers read the read-only state; only this object
 * writes through mutableState.
 */
package dzx.chan.client.userinfo

import androidx.lifecycle.ViewModel
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object ToasterViewModel : ViewModel() {
    val instance get() = this
    private val mutableState = MutableStateFlow(ToasterState2(""))
    val state: StateFlow<ToasterState2> = mutableState.asStateFlow()

    private fun showMessage(message: ToastMessage) {
        // update applies the copy atomically, so concurrent calls each land whole; all three
        // fields are overwritten, so the old value serves only as the copy base.
        mutableState.update { it.copy(message = message.message, type = message.type, duration = message.duration) }
    }

    fun showInfo(message: String, duration: Duration = 3000.milliseconds) {
        showMessage(ToastMessage.InfoMessage(message, duration = duration))
    }

    fun showSuccess(message: String, duration: Duration = 3000.milliseconds) {
        showMessage(ToastMessage.SuccessMessage(message, duration = duration))
    }

    fun showWarning(message: String, duration: Duration = 4000.milliseconds) {
        showMessage(ToastMessage.WarningMessage(message, duration = duration))
    }

    fun showError(message: String, duration: Duration = 5000.milliseconds) {
        showMessage(ToastMessage.ErrorMessage(message, duration = duration))
    }

    fun clear() {
        showMessage(ToastMessage.NoneMessage())
    }
}
