/*
 * Fetches the community QR code and returns the repository's Result unchanged, so callers handle
 * failures.
 */
package app.chan.client

import chan.client.api.AppRepository
import dzx.chan.client.api.data.CommunityQrCodeResponse

class QrCodeFetcher(private val repository: AppRepository) {
    suspend fun fetchQrCode(): Result<CommunityQrCodeResponse> =
        repository.fetchCommunityQrCode()
}
