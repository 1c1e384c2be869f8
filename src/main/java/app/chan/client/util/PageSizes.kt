/*
 * Picks rows per page from the feature flag and the session's platform: 10 when isFeatureTwo is on
 * or the platform is Phone, otherwise 100.
 */
package app.chan.client.util

import dzx.chan.client.enum.PlatformType
import app.chan.client.mobile.isFeatureTwo

/**
 * 分页大小。
 *
 * - 未开启 isFeatureTwo 且非手机平台：每页 100 行
 * - 其余情况：每页 10 行
 */
object PageSizes {
    /**
     * Recomputed on every read, so flag or platform changes take effect.
     */
    val defaultPageSize: Int
        get() = pageSize(
            isFeatureTwo = isFeatureTwo(),
            platformType = SessionStore.host.platformType
        )

    fun pageSize(isFeatureTwo: Boolean, platformType: PlatformType): Int =
        if (isFeatureTwo || platformType == PlatformType.Phone) 10 else 100
}
