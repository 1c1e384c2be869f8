/*
 * Holds a client terminal's app version, platform, operating system and device brand and model as
 * one serializable value.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import dzx.chan.client.enum.PlatformType
import dzx.chan.server.core.constant.OsType
import kotlinx.serialization.Serializable

/**
 * When decoding, absent platformType or osType becomes Unknown; every other field must be present.
 */
@Serializable
@Stable
data class UserTerminal(
    val clientCode: String,
    /// 客户端版本
    val appVersion: String,
    val platformType: PlatformType = PlatformType.Unknown,
    val osType: OsType = OsType.Unknown,
    val osVersion: String,
    val brand: String,
    val model: String,
)
