package chan.client.api

import io.ktor.client.plugins.HttpTimeoutConfig

 /**
  * Sets only the whole-request timeout, leaving connect and socket timeouts untouched.
  */
 class TimeoutConfigurer(private val timeoutMs: Long) : (HttpTimeoutConfig) -> Unit {

    fun configure(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = timeoutMs
    }

    override fun invoke(config: HttpTimeoutConfig) {
        configure(config)
    }
}
