package dzx.chan.client.userinfo

/** How an external auth window ended. [FAILED] means the window could not be opened. */
enum class WindowResult { CLOSED, CALLBACK_REACHED, FAILED }
