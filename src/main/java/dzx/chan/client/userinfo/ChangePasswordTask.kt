/*
 * Turns the password form state into one API call and returns that call's Result unchanged.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.UserChangePwdRequest
import dzx.chan.client.api.data.UserSetPwdRequest

internal class ChangePasswordTask(
    private val isChange: Boolean,
    private val viewModel: MemberViewModel,
    private val state: UserInfoState
) {
    /**
     * When isChange is true, the request also carries the current password; otherwise only the new
     * password is sent, as a set request.
     */
    suspend fun runSuspend(): Result<Unit> = if (isChange) {
        viewModel.api.changePassword(
            UserChangePwdRequest(
                currentPwd = state.currentPwd,
                newPwd = state.newPwd
            )
        )
    } else {
        viewModel.api.setPassword(UserSetPwdRequest(newPwd = state.newPwd))
    }
}
