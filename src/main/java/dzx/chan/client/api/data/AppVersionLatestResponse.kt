/*
 * Holds a serializable version-check payload where only the version string and number are required
 * and other fields fall back to defaults when absent; @Stable marks it for Compose. Equality and
 * hashing are hand-written because the generated versions would compare the array by reference.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

@Serializable
@Stable
data class AppVersionLatestResponse(
    val latestAppVersion: String,
    val latestAppVersionNo: Int,
    val force: Boolean = false,
    val title: String = "有新版本",
    val changeLogs: Array<String> = emptyArray(),
    val downloadUrl: String? = null,
    val signature: String? = null,
    val publishedAt: String = "",
) {
    // changeLogs is compared and hashed by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AppVersionLatestResponse

        // Primitive fields are checked first so mismatches exit before the string and array
        // comparisons.
        if (latestAppVersionNo != other.latestAppVersionNo) return false
        if (force != other.force) return false
        if (latestAppVersion != other.latestAppVersion) return false
        if (title != other.title) return false
        if (!changeLogs.contentEquals(other.changeLogs)) return false
        if (downloadUrl != other.downloadUrl) return false
        if (signature != other.signature) return false
        if (publishedAt != other.publishedAt) return false

        return true
    }

    override fun hashCode(): Int {
        // Seeds with the version number and folds in each field with multiplier 31; null fields
        // add 0, so instances equal under equals hash alike.
        var result = latestAppVersionNo
        result = 31 * result + force.hashCode()
        result = 31 * result + latestAppVersion.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + changeLogs.contentHashCode()
        result = 31 * result + (downloadUrl?.hashCode() ?: 0)
        result = 31 * result + (signature?.hashCode() ?: 0)
        result = 31 * result + publishedAt.hashCode()
        return result
    }
}
