package app.chan.client

import dzx.chan.client.api.data.UserConfigMutationResponse
import dzx.chan.client.api.data.UserConfigSaveRequest
import dzx.chan.client.api.data.UserConfigSection
import app.chan.client.sync.UserSyncIdentity
import kotlinx.coroutines.CoroutineScope

/**
 * Saves the given sections for userId under syncKey.
 */
internal class UserConfigSaveLambda(
    private val userId: String,
    private val sections: Set<UserConfigSection>,
    private val syncKey: String,
    private val identity: UserSyncIdentity
) : suspend (CoroutineScope) -> Result<UserConfigMutationResponse> {
    override suspend fun invoke(scope: CoroutineScope): Result<UserConfigMutationResponse> {
        val apiClient = GlobalViewModel.apiClient
        val request = UserConfigSaveRequest(userId, sections)
        // The Result is returned as is, so callers keep the failure cause; the save is tagged with
        // the identity's account.
        return apiClient.saveUserConfig(request, identity.account, identity.epoch)
    }
}
