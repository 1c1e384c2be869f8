package dzx.chan.client.userinfo

/**
 * Adding or reordering entries changes their ordinals.
 */
internal enum class SettingsLayout {
    SIDEBAR,
    FORM,
}
