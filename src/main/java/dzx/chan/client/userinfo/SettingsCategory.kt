package dzx.chan.client.userinfo

/**
 * Description: 这是设置界面中的选择实体类
 * 有账户与安全 会员等级与权益两个选择
 */
enum class SettingsCategory(val title: String) {
    /**
     * Declaration order fixes each category's ordinal and position in entries.
     */
    AccountSecurity("账户与安全"),
    MemberBenefits("会员等级与权益")
}
