/*
 * Settings pages in declaration order, each with a Chinese display title.
 */
package dzx.chan.client.userinfo

enum class SettingsPage(val title: String) {
    Appearance("外观"),
    Calculation("引擎"),
    PrimaryChart("主图"),
    SecondaryChart("副图"),
    About("关于"),
}
