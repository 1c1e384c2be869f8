package chan.client.api

import dzx.chan.client.api.data.AppVersionLatestResponse
import dzx.chan.client.api.data.CommunityQrCodeResponse
import dzx.chan.client.api.data.UserTerminal

/** App version check and the community QR code (api-surface.md §2.13); neither needs a login. */
class AppRepository {
    suspend fun fetchLatestVersion(terminal: UserTerminal): Result<AppVersionLatestResponse> =
        apiCall(ApiPaths.APP_VERSION_LATEST, terminal, needLogin = false)

    suspend fun fetchCommunityQrCode(): Result<CommunityQrCodeResponse> =
        apiCall(ApiPaths.APP_COMMUNITY_QRCODE, needLogin = false)
}
