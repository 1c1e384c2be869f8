package dzx.chan.client.userinfo

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester

@Stable
class SearchInputState(initialText: String) {
    val text = mutableStateOf(initialText)
    val focusRequester = FocusRequester()
    var onFocusAction: (() -> Unit)? = null
    var onClearAction: (() -> Unit)? = null
    /** Leaves the field when Escape is pressed on an empty query. */
    var onEscape: (() -> Unit)? = null
    val focusedState = mutableStateOf(false)

    val isFocused: Boolean
        get() = focusedState.value

    fun focusInput() {
        // invoke returns Unit, so requestFocus runs only when onFocusAction is null.
        onFocusAction?.invoke() ?: focusRequester.requestFocus()
    }

    fun appendText(text: String) {
        // Empty input neither changes text nor refocuses.
        if (text.isEmpty()) return
        this.text.value += text
        focusInput()
    }

    /** Closes the result list: the field gives up its focus, and the list shows only while focused. */
    fun dismissResults() {
        focusedState.value = false
    }
}
