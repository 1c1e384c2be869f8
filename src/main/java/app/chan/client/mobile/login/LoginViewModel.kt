/*
 * Holds login screen state in a flow and keeps handles to three coroutine jobs. Resetting cancels
 * those jobs together, and so does clearing the model.
 */
package app.chan.client.mobile.login

import androidx.lifecycle.ViewModel
import chan.client.api.UserRepository
import app.chan.client.util.LogHolder
import co.touchlab.kermit.Logger
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class LoginViewModel(
    private val api: UserRepository,
  ) : ViewModel() {
      private val logger: Logger = LogHolder.create("MobileLoginViewModel")
      private val mutableState = MutableStateFlow(MobileLoginState())

      private val state: StateFlow<MobileLoginState> = mutableState.asStateFlow()

      private var loginJob: Job? = null
      private var challengeJob: Job? = null
      private var captchaJob: Job? = null

      /** Cancels pending jobs and clears the loading flags. */
      fun resetState() {
          // Null-safe calls skip jobs that were never started, and cancelling a finished job has
          // no effect, so repeated resets are harmless.
          loginJob?.cancel()
          challengeJob?.cancel()
          captchaJob?.cancel()
          mutableState.update {
              it.copy(
                  isRunning = false,
                  isChallengeLoading = false,
              )
          }
      }

      override fun onCleared() {
          // Cancels outstanding jobs so they stop updating state once the model is cleared.
          resetState()
          super.onCleared()
      }
}
