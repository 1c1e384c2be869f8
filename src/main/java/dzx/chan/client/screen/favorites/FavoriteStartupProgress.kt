/*
 * An immutable startup progress value that pairs a stage with a display message; it starts at the
 * idle stage.
 */
package dzx.chan.client.screen.favorites

import androidx.compose.runtime.Stable

@Stable
data class FavoriteStartupProgress(
    val stage: StartupStage = StartupStage.IDLE,
    val message: String = "正在准备启动环境...",
)
