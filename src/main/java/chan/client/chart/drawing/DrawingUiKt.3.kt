package chan.client.chart.drawing

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/*
 * Shows a focusable popup for editing the text of the pending drawing while an
 * anchor is pending.
 */
@Composable
fun DrawingTextEditor(interaction: DrawingState, onSubmit: (String) -> Unit) {
    val pending = interaction.pendingAnchor
    val pendingDrawing = interaction.pendingDrawing
    // Keyed on the anchor and drawing, so the text resets to the drawing's text, or empty,
    // whenever either changes, but survives other recompositions.
    val text = remember(pending, pendingDrawing) { mutableStateOf(interaction.pendingDrawing?.text ?: "") }
    // A new requester for each pending anchor.
    val focusRequester = remember(interaction.pendingAnchor) { FocusRequester() }
    // The popup exists only while an anchor is pending. Dismissing it clears the selection.
    if (interaction.pendingAnchor != null) {
        Popup(
            alignment = Alignment.Center,
            onDismissRequest = remember(interaction) { { clearDrawingSelection(interaction) } },
            properties = PopupProperties(focusable = true),
        ) { DrawingTextEditorContent(focusRequester, text, onSubmit, interaction) }
    }
}

/**
 * Each of these reads and writes the state's value directly; the name only labels the flag.
 */
private var MutableState<Boolean>.showPopup: Boolean
    get() = value
    set(it) { value = it }
private var MutableState<Boolean>.focused: Boolean
    get() = value
    set(it) { value = it }
private var MutableState<Boolean>.submitted: Boolean
    get() = value
    set(it) { value = it }
private var MutableState<Boolean>.dragging: Boolean
    get() = value
    set(it) { value = it }
private var MutableState<Boolean>.visible: Boolean
    get() = value
    set(it) { value = it }
private var MutableState<Boolean>.expanded: Boolean
    get() = value
    set(it) { value = it }
private var MutableState<String>.text: String
    get() = value
    set(it) { value = it }

private fun DisposableEffectScope.registerEditorEffect(locked: Boolean, interaction: DrawingState): DisposableEffectResult {
    // Only ever sets the lock here, never clears it.
    if (locked) interaction.anchorsLocked = true
    return ChartDisposeEffect(locked, interaction)
}
