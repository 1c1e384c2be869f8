/*
 * Provides three composable lambdas for monitor tool buttons, each drawing one outlined Material
 * icon through a private composable. They are object vals, so each is created once and every read
 * returns the same lambda instance.
 */
package app.chan.client.monitor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object MonitorToolButtonsSingletons {
    val editButtonLambda = @Composable { renderEditIcon() }
    val remindButtonLambda = @Composable { renderRemindIcon() }
    val chartButtonLambda = @Composable { renderChartIcon() }

    @Composable
    private fun renderEditIcon() {
        // The content description is the label accessibility services announce for this icon.
        Icon(imageVector = Icons.Outlined.Edit, contentDescription = "编辑盯盘")
    }

    @Composable
    private fun renderRemindIcon() {
        Icon(imageVector = Icons.AutoMirrored.Outlined.VolumeUp, contentDescription = "提醒方式")
    }

    @Composable
    private fun renderChartIcon() {
        Icon(imageVector = Icons.Outlined.Layers, contentDescription = "图表图层控制与参数配置")
    }
}
