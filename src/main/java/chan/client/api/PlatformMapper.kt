/*
 * Maps a platform type to a client platform. Web becomes mobile when mobile is preferred, and any
 * other type gives null.
 */
package chan.client.api

import dzx.chan.client.enum.PlatformType

fun toClientPlatform(type: PlatformType, preferMobile: Boolean): ClientPlatform? =
    when (type) {
        PlatformType.Desktop -> ClientPlatform.DESKTOP
        PlatformType.Phone -> ClientPlatform.MOBILE
        PlatformType.Web -> if (preferMobile) ClientPlatform.MOBILE else ClientPlatform.WEB
        else -> null
    }
