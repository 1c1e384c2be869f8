/*
 * Fetches the user terminal once from the host's terminal source, then serves the cached value.
 * The mutex serialises callers so that at most one fetch is in flight.
 */
package app.chan.client.util

import app.chan.client.TerminalInfoProvider
import dzx.chan.client.api.data.UserTerminal
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 缓存用户终端信息的全局单例。
 */
object TerminalHolder {
    /**
     * Reading SessionStore.host is deferred until the first fetchTerminal call.
     */
    private val clientLazy = lazy { createClient() }
    private val mutex = Mutex()
    private var terminal: UserTerminal? = null

    private fun getClient() = clientLazy.value

    /**
     * 获取终端信息，首次获取后缓存。
     */
    suspend fun fetchTerminal(): UserTerminal = mutex.withLock {
        terminal?.let { return it }
        // A null result throws IllegalStateException and leaves terminal unset, so the next call
        // tries again.
        checkNotNull(getClient().getUserTerminal()) { "终端信息获取失败" }.also { terminal = it }
    }

    private fun createClient(): TerminalInfoProvider {
        return SessionStore.host.terminalSource
    }
}
