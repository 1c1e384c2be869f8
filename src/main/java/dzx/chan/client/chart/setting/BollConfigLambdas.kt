/*
 * Provides shared composable lambdas for the Boll settings screen: a description label for a row,
 * minus and plus icons, and a wrapper that centres a text field's inner content. Each is a val on
 * a singleton object, so every caller reuses the same lambda instance.
 */
package dzx.chan.client.chart.setting

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.chan.client.mobile.MobileCompatibleText

/**
 * Boll配置相关的Lambda表达式
 */
object BollConfigLambdas {

    // 提取指标说明RowScope lambda
    val indicatorDescriptionLambda: @Composable RowScope.() -> Unit = {
        MobileCompatibleText("指标说明", style = MaterialTheme.typography.bodyLarge)
    }

    // 提取减号图标lambda
    val reduceIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Remove, "减少")
    }

    // 提取内层TextField lambda
    val innerTextFieldLambda: @Composable (@Composable () -> Unit) -> Unit = { innerTextField ->
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // Used as a BasicTextField decorationBox, this must call innerTextField exactly once;
            // the full-size Box centres it in the field.
            innerTextField()
        }
    }

    // 提取加号图标lambda
    val addIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Add, "增加")
    }
}
