/*
 * Holds the integer input field's composable lambdas as vals on one object, so each lambda is
 * built once when the object initializes and every caller receives the same instance. The
 * text-field lambda passes the given inner field to a full-size Box that centers it. The two icon
 * lambdas draw the Remove and Add icons with Chinese content descriptions.
 */
package dzx.chan.client.userinfo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * 存储IntegerInputField组件中使用的composable lambda
 */
object IntegerInputFieldSingletons {

    /**
     * Forwards the inner text composable unchanged to InnerTextFieldContainer, which alone decides
     * where it is placed.
     */
    val innerTextFieldLambda: @Composable (innerTextField: @Composable () -> Unit) -> Unit = { innerTextField ->
        InnerTextFieldContainer(innerTextField)
    }

    val decreaseIconLambda: @Composable () -> Unit = {
        DecreaseIcon()
    }

    val addIconLambda: @Composable () -> Unit = {
        AddIcon()
    }

    @Composable
    private fun InnerTextFieldContainer(
        innerTextField: @Composable () -> Unit
    ) {
        // fillMaxSize gives the Box the parent's full bounds, so Alignment.Center has room to
        // center the field rather than wrapping it tightly.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            innerTextField()
        }
    }

    @Composable
    private fun DecreaseIcon() {
        Icon(
            imageVector = Icons.Default.Remove,
            contentDescription = "减少"
        )
    }

    @Composable
    private fun AddIcon() {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "增加"
        )
    }

}
