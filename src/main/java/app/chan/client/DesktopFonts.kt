package app.chan.client

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.platform.Font
import dzx.chan.client.enum.DesktopOsType
import java.io.File

// 桌面端字体：内置 NotoSansCJKsc 字体文件位于 compose.application.resources.dir 指定的资源目录下。

/** 是否为 Windows 7 试用模式：仅在 Windows 上且系统属性 chan.desktop.win7Trial 为 true 时成立 */
val isWin7Trial: Boolean by lazy {
    val isWin = DesktopOsType.current == DesktopOsType.Windows
    // A missing property gives false; only "true", in any case, enables trial mode.
    isWin && System.getProperty("chan.desktop.win7Trial").toBoolean()
}

/** 基于内置字体包的字体族（懒加载） */
private val fontFamilyCache: FontFamily by lazy {
    // If the property is unset, the first access throws, and lazy retries on the next access.
    val resourcesDir = requireNotNull(System.getProperty("compose.application.resources.dir"))
    FontFamily(Font(File(resourcesDir, "fonts/NotoSansCJKsc-Regular.otf")))
}

/** 将平台传入的上下文包装为 [Platform]；上下文不能为 null */
fun createContextAdapter(context: Any?): Platform = JvmPlatform(context!! as JVMContext)

/** 获取基于内置字体包的字体族 */
fun getFontFamily(): FontFamily = fontFamilyCache
