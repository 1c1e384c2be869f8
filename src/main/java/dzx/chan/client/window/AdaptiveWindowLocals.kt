package dzx.chan.client.window

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import dzx.chan.client.enum.PlatformType

object AdaptiveWindowLocals {
/** 当前窗口 profile，默认为 Expanded 且非矮窗口。 */
val LocalWindowProfile: ProvidableCompositionLocal<AdaptiveWindowProfile> =
    staticCompositionLocalOf { AdaptiveWindowProfile(WidthClass.Expanded, false) }

/** 是否为矮窗口，默认 false。 */
val LocalShortHeight: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * 判断当前设备类型是否应按大屏逻辑处理。
 *
 * Tablet 和 Phone 直接返回 true；[force] 为 true 时也返回 true。
 */
fun isLargeScreen(currentPlatform: PlatformType, force: Boolean): Boolean {
    // force overrides the platform check; any platform other than Tablet or Phone gets false
    // unless forced.
    return force || currentPlatform == PlatformType.Tablet || currentPlatform == PlatformType.Phone
}
}
