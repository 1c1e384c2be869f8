package chan.client.chart.drawing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.mobile.withMask

// Content of DrawingTextEditor: a caption, the text field and the cancel / confirm buttons.
@Composable
private fun DrawingTextEditorContent(
    focusRequester: FocusRequester,
    text: MutableState<String>,
    onSubmit: (String?) -> Unit,
    drawingState: DrawingState
) {
    // Keyed on the requester, so focus is requested once when the editor enters composition. It
    // runs after the focusRequester modifier below is attached.
    LaunchedEffect(focusRequester) {
        focusRequester.requestFocus()
    }
    Column(
        modifier = Modifier
            .width(240.dp)
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(6.dp))
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(6.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        MobileCompatibleText(
            text = "画线文字",
            style = MaterialTheme.typography.labelMedium,
        )
        val value = getText(text)
        // Keyed on the state object, so recompositions reuse one callback until a different
        // MutableState is passed.
        val onValueChange: (String) -> Unit = remember(text) {
            DrawingUiLambdas.onValueChangeLambda(text)
        }
        // The first padding spaces the box outside the border, and the second pads the text inside
        // it.
        val textModifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant)
            .padding(6.dp)
            .focusRequester(focusRequester)
        val textMask = textModifier.withMask()

        val textStyle = MaterialTheme.typography.bodyMedium.copy(
            color = MaterialTheme.colorScheme.onSurface,
        )
        val keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done)
        // The Done key and the confirm button submit the same current text.
        val onDone: (KeyboardActionScope) -> Unit = remember(onSubmit, text) {
            DrawingUiLambdas.onDoneLambda(onSubmit, text)
        }
        val keyboardActions = KeyboardActions(onDone = onDone)
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = textMask,
            textStyle = textStyle,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
        )

        val actionsModifier = Modifier.align(Alignment.End)
        Row(
            modifier = actionsModifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel clears the pending anchor and drawing without calling onSubmit.
            val cancel: () -> Unit = remember(drawingState) {
                DrawingUiLambdas.cancelLambda(drawingState)
            }
            TextButton(onClick = cancel, content = DrawingUiLambdas.textEditorCancelLambda)
            val confirm: () -> Unit = remember(onSubmit, text) {
                DrawingUiLambdas.confirmLambda(onSubmit, text)
            }
            TextButton(onClick = confirm, content = DrawingUiLambdas.textEditorConfirmLambda)
        }
    }
}

/**
 * The factories below build callbacks that close over the state they are given. The two content
 * lambdas capture nothing, so one instance serves every composition.
 */
private object DrawingUiLambdas {
    // Input is capped at 500 characters.
    val onValueChangeLambda: (MutableState<String>) -> (String) -> Unit =
        { text ->
            { value ->
                setText(text, value.take(500))
            }
        }
    /**
     * The text is passed on unchanged, including when it is empty. It is never trimmed.
     */
    val onDoneLambda: ((String) -> Unit, MutableState<String>) -> (KeyboardActionScope) -> Unit =
        { onSubmit, text ->
            { onSubmit(getText(text)) }
        }
    val clearPendingLambda: (DrawingState) -> () -> Unit = { drawingState ->
        {
            drawingState.pendingAnchor = null
            drawingState.pendingDrawing = null
        }
    }
    val cancelLambda: (DrawingState) -> () -> Unit = { drawingState ->
        {
            drawingState.pendingAnchor = null
            drawingState.pendingDrawing = null
        }
    }
    /**
     * Pasting 600 characters leaves only the first 500 in the state, and that is what gets
     * submitted here.
     */
    val confirmLambda: ((String) -> Unit, MutableState<String>) -> () -> Unit =
        { onSubmit, text ->
            { onSubmit(getText(text)) }
        }
    val textEditorCancelLambda: @Composable RowScope.() -> Unit = {
        MobileCompatibleText(text = "取消")
    }
    val textEditorConfirmLambda: @Composable RowScope.() -> Unit = {
        MobileCompatibleText(text = "确定")
    }
}
