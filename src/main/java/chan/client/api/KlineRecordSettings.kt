/*
 * Stores one KlineRecordTier per client platform, each defaulting to MEDIUM. withTier returns a
 * changed copy rather than mutating, and maxRecords looks up the platform's tier and scales the
 * platform's timeoutMillis by it.
 */
package chan.client.api

import kotlinx.serialization.Serializable

@Serializable
data class KlineRecordSettings(
    val desktop: KlineRecordTier = KlineRecordTier.MEDIUM,
    val mobile: KlineRecordTier = KlineRecordTier.MEDIUM,
    val web: KlineRecordTier = KlineRecordTier.MEDIUM,
) {
    fun tier(platform: ClientPlatform): KlineRecordTier = when (platform) {
        ClientPlatform.DESKTOP -> desktop
        ClientPlatform.MOBILE -> mobile
        ClientPlatform.WEB -> web
    }

    fun withTier(platform: ClientPlatform, tier: KlineRecordTier): KlineRecordSettings {
        return when (platform) {
            ClientPlatform.DESKTOP -> copy(desktop = tier)
            ClientPlatform.MOBILE -> copy(mobile = tier)
            ClientPlatform.WEB -> copy(web = tier)
        }
    }

    fun maxRecords(platform: ClientPlatform): Int {
        // For example, a HIGH tier with a timeoutMillis of 3000 gives 6000 records, and LOW gives
        // 1500.
        return tier(platform).records(platform.timeoutMillis)
    }
}
