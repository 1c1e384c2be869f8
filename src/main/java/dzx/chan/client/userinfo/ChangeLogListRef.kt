/*
 * Fetches the member change log list through the held UserRepository and returns its Result
 * unchanged.
 */
package dzx.chan.client.userinfo

import chan.client.api.UserRepository
import dzx.chan.client.api.data.MemberChangeLogResponse

internal class ChangeLogListRef(private val repository: UserRepository) {
    suspend fun changeLogList(): Result<List<MemberChangeLogResponse>> {
        return repository.memberChangeLogList()
    }
}
