package dzx.chan.client.userinfo

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue

// This platform renders no search input and reports that it did not take over the input.
@Composable
internal fun PlatformSecuritySearchInput(
    controller: SearchInputState,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    onFocusChange: (Boolean) -> Unit,
    onKeyDown: (String) -> Boolean,
    onKeyUp: (String) -> Boolean,
    placeholder: String,
    displayText: String?,
    enabled: Boolean,
    textColor: Color,
    modifier: Modifier
): Boolean {
    // Every parameter goes unused, so none of the callbacks is ever invoked and the controller is
    // never touched.
    return false
}
