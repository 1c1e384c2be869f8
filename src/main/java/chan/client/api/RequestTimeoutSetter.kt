/*
 * Function object that sets the request timeout in milliseconds when Ktor applies it.
 */
package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

internal class RequestTimeoutSetter(val timeout: Long) : (HttpTimeoutConfig) -> Unit {
    override fun invoke(target: HttpTimeoutConfig) {
        target.requestTimeoutMillis = timeout
    }
}
