package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

class TimeoutConfigurer(private val timeout: Long):(HttpTimeoutConfig)->Unit {
    override fun invoke(timeout:HttpTimeoutConfig) {
        // The parameter shadows the field, so the field needs this.
        timeout.requestTimeoutMillis = this.timeout
    }
}
