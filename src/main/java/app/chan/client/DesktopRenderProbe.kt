/*
 * Opens an undecorated 240×140 Compose window twice, first opaque and then transparent, forces it
 * to draw, checks that a frame was painted, and records which render API the window used. runProbe
 * wraps this as a process entry point: it needs exactly two arguments, writes the single API name
 * to the file named by the second, and exits with 0 on success or 1 after printing any failure's
 * stack trace.
 */
package app.chan.client

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

/**
 * 验证 Compose Desktop 是否能创建真实窗口并输出第一帧，并把所用的渲染 API 写入结果文件。
 */
internal object DesktopRenderProbe {
    fun runProbe(args: Array<String>): Nothing {
        val result = runCatching {
            require(args.size == 2) { "图形探测缺少结果路径" }
            val renderMode = renderWindows()
            File(args[1]).writeText(renderMode)
        }
        result.onFailure { error ->
            error.printStackTrace()
        }
        // The Nothing return type holds because exitProcess never returns; args[0] is never read.
        exitProcess(if (result.isSuccess) 0 else 1)
    }

    fun renderWindows(): String {
        // If both windows report the same API the set keeps one entry, so the size check below can
        // detect a mismatch.
        val apis = linkedSetOf<String>()
        listOf(false, true).forEach { transparent ->
            var window: ComposeWindow? = null
            try {
                // Creation, showing and rendering all run on the Swing event thread; invokeAndWait
                // blocks until they finish and rethrows a failed check here wrapped in an
                // InvocationTargetException.
                SwingUtilities.invokeAndWait {
                    val frameCount = AtomicInteger()
                    val createdWindow = ComposeWindow()
                    // Assigned before any setup call so the finally block can dispose the window
                    // even if a later step throws.
                    window = createdWindow
                    createdWindow.title = "缠论智解：图形兼容性检测"
                    createdWindow.isUndecorated = true
                    createdWindow.isTransparent = transparent
                    createdWindow.setSize(240, 140)
                    createdWindow.setLocationRelativeTo(null)
                    createdWindow.setContent {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                            // 真实绘制探测条纹，并记录已绘制的帧数。
                            Canvas(Modifier.fillMaxSize()) {
                                drawRect(color = Color(0xFF278BCE))
                                drawRect(
                                    color = Color(0xFFEF934A),
                                    topLeft = Offset(x = size.width / 2f, y = 0f),
                                    size = Size(width = size.width / 2f, height = size.height),
                                )
                                // The count is bumped inside the draw lambda, so a nonzero value
                                // proves the canvas really drew.
                                frameCount.incrementAndGet()
                            }
                            BasicText(
                                text = "正在检测图形兼容性…",
                                modifier = Modifier.align(Alignment.Center),
                                style = TextStyle(color = Color.White),
                            )
                        }
                    }
                    createdWindow.isVisible = true
                    // Rendering is forced synchronously instead of waiting for the event loop, so
                    // frameCount can be read immediately afterwards.
                    createdWindow.renderImmediately()
                    createdWindow.renderImmediately()
                    check(createdWindow.isShowing && frameCount.get() > 0) { "未完成图形探测首帧" }
                    apis.add(createdWindow.renderApi.name)
                }
            } finally {
                SwingUtilities.invokeAndWait {
                    window?.dispose()
                }
            }
        }
        // Fails when the opaque and transparent windows report different APIs, since the set then
        // holds two names.
        check(apis.size == 1) { "不同窗口使用了不一致的渲染模式：$apis" }
        return apis.single()
    }
}
