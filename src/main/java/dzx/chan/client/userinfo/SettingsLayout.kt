/*
 * Names the two settings layout modes: SIDEBAR and FORM.
 */
package dzx.chan.client.userinfo

enum class SettingsLayout {
    SIDEBAR,
    FORM,
}
