/*
 * Lists three sync modes; the enum itself attaches no behavior to them.
 */
package app.chan.client

/** 同步模式 */
enum class SyncMode {
    USER_INFO,

    LOCAL_SAVE,

    REMOTE_SYNC
}
