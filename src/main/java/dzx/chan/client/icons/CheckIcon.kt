/*
 * Builds a filled black check-mark ImageVector on first access and caches it in the object, so
 * later reads return the same instance without rebuilding.
 */
package dzx.chan.client.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

object CheckIcon {
/**
 * Cache slot that stays null until checkIcon is first read.
 */
private var _checkIcon: ImageVector? = null

val checkIcon: ImageVector
    get() {
        _checkIcon?.let {
            return it
        }

        // A 24dp default size over a 16-unit viewport scales path coordinates by 1.5; e.g. x 10.97
        // lands near 16.46dp.
        val icon = ImageVector.Builder(
            name = "check",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 16f,
            viewportHeight = 16f
        ).apply {
            addPath(
                pathData = PathBuilder().apply {
                    moveTo(10.97f, 4.97f)
                    arcToRelative(0.75f, 0.75f, 0.0f, false, true, 1.07f, 1.05f)
                    lineToRelative(-3.99f, 4.99f)
                    arcToRelative(0.75f, 0.75f, 0.0f, false, true, -1.08f, 0.02f)
                    lineTo(4.324f, 8.384f)
                    arcToRelative(0.75f, 0.75f, 0.0f, true, true, 1.06f, -1.06f)
                    lineToRelative(2.094f, 2.093f)
                    lineToRelative(3.473f, -4.425f)
                    close()
                }.nodes,
                fill = SolidColor(Color.Black)
            )
        }.build()

        // Stored so every later read takes the early return above.
        _checkIcon = icon

        return icon
    }
}
