/*
 * Holds ready-made composable lambdas for a settings dialog's section labels, close and back
 * icons, and action texts. They are stored as vals on a singleton object, so each caller passes
 * the same lambda instance into a dialog slot instead of building a new one. The lambdas share no
 * state and can be used in any order.
 */
package chan.client.chart

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.chan.client.mobile.MobileCompatibleText

import pellania.composeapp.generated.resources.Res
import pellania.composeapp.generated.resources.close_24
import pellania.composeapp.generated.resources.modify_config_24

import org.jetbrains.compose.resources.painterResource

/**
 * Composable lambdas used by the settings dialog.
 */
object SettingsDialogComposables {

    /**
     * Both section labels cap at one line and end with an ellipsis, so a narrow title area never
     * wraps them.
     */
    val mainChartLabel: @Composable () -> Unit = {
        MobileCompatibleText(text = "主图", overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.headlineMedium)
    }

    val subChartLabel: @Composable () -> Unit = {
        MobileCompatibleText(text = "副图", overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.headlineMedium)
    }

    val closeIcon: @Composable () -> Unit = {
        Icon(painter = painterResource(Res.drawable.close_24), contentDescription = "Close", modifier = Modifier.size(24.dp))
    }

    val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "返回", modifier = Modifier.size(24.dp))
    }

    /**
     * Draws exactly the same icon as closeIcon; the two are separate vals with identical content.
     */
    val closeDialogIcon: @Composable () -> Unit = {
        Icon(painter = painterResource(Res.drawable.close_24), contentDescription = "Close", modifier = Modifier.size(24.dp))
    }

    /**
     * The RowScope receiver means this only fits slots typed as row content, such as a button
     * body.
     */
    val restoreDefaultText: @Composable RowScope.() -> Unit = {
        MobileCompatibleText("恢复默认值", style = MaterialTheme.typography.bodyLarge)
    }

    val snapshotConfigText: @Composable RowScope.() -> Unit = {
        MobileCompatibleText("配置快照")
    }

    /**
     * The gray tint replaces the icon's default content color.
     */
    val modifyConfigIcon: @Composable () -> Unit = {
        Icon(painter = painterResource(Res.drawable.modify_config_24), contentDescription = "修改配置", modifier = Modifier.size(24.dp), tint = Color.Gray)
    }
}
