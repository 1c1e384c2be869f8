/*
 * Declares the per-platform services that shared client code depends on: storage, settings,
 * terminal info, the security list, HTTP client creation, pointer icons and the app font. onStart
 * and onStop do nothing unless overridden. Upgrade checks have two levels: checkForUpgrade by
 * default ignores the response and delegates to isUpgradeAvailable, so overriding either one
 * changes the result. Without overrides, both return false.
 */
package app.chan.client

import androidx.compose.runtime.Composable
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.text.font.FontFamily
import com.russhwolf.settings.Settings
import dzx.chan.client.api.data.AppVersionLatestResponse
import dzx.chan.client.enum.PlatformType
import dzx.chan.client.model.Security
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig

/**
 * 用于存放平台相关的代码，比如获取证券列表，http客户端等
 */
interface Platform{
    val platformType :PlatformType
    val appState : FileStorage

    val terminalSource: TerminalInfoProvider


    suspend fun fetchSecurities(): List<Security>

    val settings:Settings

    val primaryPointerIcon: PointerIcon
    val secondaryPointerIcon: PointerIcon

    @Composable
    fun getAppFontFamily() : FontFamily

    fun createHttpClient(block: HttpClientConfig<*>.() -> Unit): HttpClient

    fun onStart(){

    }

    fun onStop(){

    }

    /**
     * 是否有可用的升级，默认没有
     */
    suspend fun isUpgradeAvailable():Boolean{
        return false
    }
    /**
     * 根据服务端返回的最新版本信息处理升级，默认沿用 [isUpgradeAvailable] 的结果
     */
    suspend fun checkForUpgrade(response: AppVersionLatestResponse):Boolean{
        // By default response is ignored, and the result is false unless isUpgradeAvailable
        // is overridden.
        return isUpgradeAvailable()
    }

}
