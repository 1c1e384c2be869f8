package app.chan.client

import dzx.chan.client.api.data.UserTerminal
import dzx.chan.client.enum.PlatformType
import dzx.chan.server.core.constant.OsType

/**
 * 终端信息提供者接口。
 */
interface TerminalInfoProvider {

    /**
     * 获取当前用户终端信息。
     *
     * @return [UserTerminal] 实体，获取不到时为 null
     */
    suspend fun getUserTerminal(): UserTerminal?

    /**
     * 获取平台类型。
     *
     * @return [PlatformType] 枚举
     */
    fun getPlatformType(): PlatformType

    /**
     * 获取操作系统类型。
     *
     * @return [OsType] 枚举常量
     */
    fun getOsType():  OsType
}
